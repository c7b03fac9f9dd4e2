// Stand-in for the TakePhoto library (not served by any registry): a proxy of a TakePhoto that asks the
// InvokeListener before each call; a call waiting for permissions is not made now (the listener keeps it
// for PermissionManager.handlePermissionsResult).
package com.jph.takephoto.permission

import com.jph.takephoto.model.InvokeParam
import java.lang.reflect.InvocationHandler
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Proxy

class TakePhotoInvocationHandler private constructor(private val listener: InvokeListener) : InvocationHandler {

    private lateinit var delegate: Any

    fun bind(delegate: Any): Any {
        this.delegate = delegate
        return Proxy.newProxyInstance(delegate.javaClass.classLoader, delegate.javaClass.interfaces, this)
    }

    override fun invoke(proxy: Any, method: Method, args: Array<out Any?>?): Any? {
        val type = listener.invoke(InvokeParam(delegate, method, args))
        if (type == PermissionManager.TPermissionType.WAIT) return null
        return try {
            method.invoke(delegate, *(args ?: emptyArray()))
        } catch (e: InvocationTargetException) {
            throw e.targetException
        }
    }

    companion object {
        @JvmStatic
        fun of(listener: InvokeListener) = TakePhotoInvocationHandler(listener)
    }
}
