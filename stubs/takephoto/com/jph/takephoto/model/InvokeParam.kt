// Stand-in for the TakePhoto library (not served by any registry): a TakePhoto call held while its
// permissions are asked for, to be made once they are granted.
package com.jph.takephoto.model

import java.lang.reflect.Method

class InvokeParam(private val proxy: Any, private val method: Method, private val args: Array<out Any?>?) {
    fun getProxy() = proxy
    fun getMethod() = method
    fun getArgs() = args
}
