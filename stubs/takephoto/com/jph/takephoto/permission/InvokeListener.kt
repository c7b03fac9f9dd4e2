// Stand-in for the TakePhoto library (not served by any registry): asked before each TakePhoto call
// whether it may run now (see TakePhotoInvocationHandler).
package com.jph.takephoto.permission

import com.jph.takephoto.model.InvokeParam

interface InvokeListener {
    fun invoke(invokeParam: InvokeParam?): PermissionManager.TPermissionType
}
