// Stand-in for the vivo push SDK (a push service, not served by any registry): the calls
// TuneApplication makes; turning push on reports state 0 (success) with an empty regId.
package com.vivo.push

import android.content.Context

class PushClient private constructor() {
    val regId: String = ""

    fun initialize() {
    }

    fun turnOnPush(listener: IPushActionListener) {
        listener.onStateChanged(0)
    }

    companion object {
        private val instance = PushClient()

        fun getInstance(context: Context): PushClient = instance
    }
}
