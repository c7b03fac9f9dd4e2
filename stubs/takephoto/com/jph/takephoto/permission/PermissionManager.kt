// Stand-in for the TakePhoto library (not served by any registry): the permissions a TakePhoto call
// needs (the camera for onPickFromCapture), asked for when missing, and the held call made once granted.
package com.jph.takephoto.permission

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.jph.takephoto.app.TakePhoto
import com.jph.takephoto.model.InvokeParam
import com.jph.takephoto.model.TContextWrap
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method

object PermissionManager {

    enum class TPermissionType { GRANTED, DENIED, WAIT, NOT_NEED }

    const val REQUEST_CODE = 2000

    @JvmStatic
    fun checkPermission(contextWrap: TContextWrap, method: Method): TPermissionType {
        // Only onPickFromCapture needs a permission in this stub, and only the camera, unlike
        // TakePhoto, which also asks for storage write access for its capture and gallery picks.
        if (method.name != "onPickFromCapture") return TPermissionType.NOT_NEED
        val missing = arrayOf(Manifest.permission.CAMERA).filter {
            ContextCompat.checkSelfPermission(contextWrap.activity, it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isEmpty()) return TPermissionType.GRANTED
        ActivityCompat.requestPermissions(contextWrap.activity, missing.toTypedArray(), REQUEST_CODE)
        return TPermissionType.WAIT
    }

    @JvmStatic
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray): TPermissionType {
        if (requestCode != REQUEST_CODE) return TPermissionType.NOT_NEED
        val granted = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        return if (granted) TPermissionType.GRANTED else TPermissionType.DENIED
    }

    @JvmStatic
    fun handlePermissionsResult(activity: Activity, type: TPermissionType, invokeParam: InvokeParam, listener: TakePhoto.TakeResultListener) {
        when (type) {
            TPermissionType.GRANTED -> try {
                invokeParam.getMethod().invoke(invokeParam.getProxy(), *(invokeParam.getArgs() ?: emptyArray()))
            } catch (e: InvocationTargetException) {
                throw e.targetException
            }
            TPermissionType.DENIED -> listener.takeFail(null, "Permission denied")
            else -> {}
        }
    }
}
