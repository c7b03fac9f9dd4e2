package com.pelrinex.brainlinktune

import android.widget.Toast

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import java.io.IOException

class RegisterPwdResetCallback1(private val listener: RegisterPwdResetListener) : Callback{
    /**
     * Runs when no reply arrived or the backend refused (a code other than 0). The popup closes
     * and the activity stays open.
     */
    override fun onFailure(call: Call, e: IOException) {
        Toast.makeText(listener.activity, e.message, Toast.LENGTH_LONG).show()
        listener.activity.loadingView.dismiss()
    }

    /**
     * Only a reply with code 0 reaches here (TuneCallback). It closes the popup, shows the success
     * text and finishes the activity.
     */
    override fun onResponse(call: Call, response: Response) {
        listener.activity.loadingView.dismiss()
        Toast.makeText(listener.activity, listener.activity.resources.getString(R.string.registersuccess), Toast.LENGTH_LONG).show()
        listener.activity.finish()
    }
}
