// Stand-in for the TakePhoto library (not served by any registry): starts the camera (output through
// the app's FileProvider "<package>.fileprovider") or the gallery, copies the picked image to a file,
// compresses it to JPEG within the configured size and hands it to takeSuccess.
package com.jph.takephoto.app

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import androidx.core.content.FileProvider
import com.jph.takephoto.compress.CompressConfig
import com.jph.takephoto.model.TImage
import com.jph.takephoto.model.TResult
import java.io.ByteArrayOutputStream
import java.io.File

class TakePhotoImpl(private val activity: Activity, private val listener: TakePhoto.TakeResultListener) : TakePhoto {

    private var compressConfig = CompressConfig.Builder().create()
    private var captureUri: Uri? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        savedInstanceState ?: return
        captureUri = savedInstanceState.getParcelable(KEY_CAPTURE_URI)
        compressConfig = savedInstanceState.getSerializable(KEY_COMPRESS) as CompressConfig
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putParcelable(KEY_CAPTURE_URI, captureUri)
        outState.putSerializable(KEY_COMPRESS, compressConfig)
    }

    /**
     * showCompressDialog is ignored in this stub, so no progress dialog appears while the image is
     * compressed, unlike TakePhoto, which shows one when it is true.
     */
    override fun onEnableCompress(config: CompressConfig, showCompressDialog: Boolean) {
        compressConfig = config
    }

    // The camera writes to outPutUri; a file Uri is handed to the camera through the FileProvider.
    override fun onPickFromCapture(outPutUri: Uri?) {
        captureUri = outPutUri
        val target = if (outPutUri!!.scheme == "file") {
            FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", File(outPutUri.path!!))
        } else outPutUri
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, target)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        start(intent, REQUEST_CAPTURE)
    }

    override fun onPickFromGallery() {
        start(Intent(Intent.ACTION_PICK).setType("image/*"), REQUEST_GALLERY)
    }

    private fun start(intent: Intent, requestCode: Int) {
        try {
            activity.startActivityForResult(intent, requestCode)
        } catch (e: ActivityNotFoundException) {
            listener.takeFail(null, e.message)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != REQUEST_CAPTURE && requestCode != REQUEST_GALLERY) return
        if (resultCode != Activity.RESULT_OK) {
            listener.takeCancel()
            return
        }
        val uri = if (requestCode == REQUEST_CAPTURE) captureUri else data?.data
        if (uri == null) {
            listener.takeFail(null, "No image")
            return
        }
        val original = if (uri.scheme == "file") File(uri.path!!) else copy(uri)
        val compressed = compress(original, compressConfig)
        if (compressed == null) {
            listener.takeFail(null, "Not an image")
            return
        }
        listener.takeSuccess(TResult(TImage(compressed.path)))
    }

    private fun copy(uri: Uri): File {
        val file = File(activity.cacheDir, "takephoto_${System.currentTimeMillis()}")
        activity.contentResolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
        return file
    }

    // Scaled so its longer side is at most maxPixel, then JPEG quality lowered until it fits maxSize.
    private fun compress(source: File, config: CompressConfig): File? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        decode(source, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= config.maxPixel) sample *= 2
        var bitmap = decode(source, BitmapFactory.Options().apply { inSampleSize = sample }) ?: return null
        val longer = maxOf(bitmap.width, bitmap.height)
        if (longer > config.maxPixel) {
            val scale = config.maxPixel.toFloat() / longer
            bitmap = Bitmap.createScaledBitmap(
                bitmap, maxOf(1, (bitmap.width * scale).toInt()), maxOf(1, (bitmap.height * scale).toInt()), true
            )
        }
        val out = ByteArrayOutputStream()
        var quality = 100
        do {
            out.reset()
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
            quality -= 5
        } while (out.size() > config.maxSize && quality > 0)
        val file = File(activity.cacheDir, "takephoto_compress_${System.currentTimeMillis()}.jpg")
        file.writeBytes(out.toByteArray())
        return file
    }

    private fun decode(file: File, options: BitmapFactory.Options) =
        file.inputStream().buffered().use { BitmapFactory.decodeStream(it, null, options) }

    companion object {
        const val REQUEST_CAPTURE = 1006
        const val REQUEST_GALLERY = 1005
        private const val KEY_CAPTURE_URI = "takephoto_capture_uri"
        private const val KEY_COMPRESS = "takephoto_compress"
    }
}
