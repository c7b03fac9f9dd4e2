package com.pelrinex.brainlinktune

import android.widget.Toast

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import java.io.IOException

/**
 * Answer to the password-reset code sent to a phone: the countdown starts once it is sent.
 */
open class FindPhoneCallback(private val listener: ForgetClickListener) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        listener.activity.loadingView.dismiss()
        Toast.makeText(listener.activity, e.message, Toast.LENGTH_LONG).show()
    }

    override fun onResponse(call: Call, response: Response) {
        listener.activity.loadingView.dismiss()
        listener.activity.startTimeCount()
    }
}
