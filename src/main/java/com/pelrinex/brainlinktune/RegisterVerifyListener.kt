package com.pelrinex.brainlinktune

import android.view.View
import android.widget.Toast
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

/**
 * Code button of RegisterActivity. The code goes to a phone or an e-mail address, whichever the
 * field holds; the countdown starts once the backend has sent it.
 */
class RegisterVerifyListener(private val activity: RegisterActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Taps are ignored while the countdown runs.
        if (!activity.enabled) {
            return
        }
        if (activity.userEdit.text.isNotEmpty()) {
            if (activity.checkPhone(activity.userEdit.text)) {
                activity.loadingView.show()
                NetworkManager.verifyPhone(activity.userEdit.text.toString(), VerifyCallback())
            } else if (activity.checkEmail(activity.userEdit.text)) {
                activity.loadingView.show()
                NetworkManager.verifyEmail(activity.userEdit.text.toString(), VerifyCallback())
            } else {
                Toast.makeText(
                    activity,
                    activity.resources.getString(R.string.incorrectusername),
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    // NetworkManager.TuneCallback already calls back on the main thread.
    inner class VerifyCallback : Callback {
        override fun onFailure(call: Call, e: IOException) {
            activity.loadingView.dismiss()
            Toast.makeText(activity, e.message, Toast.LENGTH_LONG).show()
        }

        override fun onResponse(call: Call, response: Response) {
            activity.loadingView.dismiss()
            activity.startTimeCount()
        }
    }
}
