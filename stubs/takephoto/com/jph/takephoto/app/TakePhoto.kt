// Stand-in for the TakePhoto library (not served by any registry): taking a picture from the camera or
// the gallery, its result handed to a TakeResultListener.
package com.jph.takephoto.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.jph.takephoto.compress.CompressConfig
import com.jph.takephoto.model.TResult

interface TakePhoto {
    fun onCreate(savedInstanceState: Bundle?)
    fun onSaveInstanceState(outState: Bundle)
    fun onEnableCompress(config: CompressConfig, showCompressDialog: Boolean)
    fun onPickFromCapture(outPutUri: Uri?)
    fun onPickFromGallery()
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)

    interface TakeResultListener {
        fun takeSuccess(result: TResult?)
        fun takeFail(result: TResult?, msg: String?)
        fun takeCancel()
    }
}
