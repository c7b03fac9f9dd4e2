// Stand-in for the OPPO push client (a push service, not served by any registry), in the package
// TuneApplication names: the calls it makes; no push channel is opened.
package com.pelrinex.brainlinktune.oppo

import android.content.Context

class OppoPushClient private constructor() {
    fun setAutoInitEnabled(enabled: Boolean) {
    }

    companion object {
        private val instance = OppoPushClient()

        fun getInstance(context: Context): OppoPushClient = instance
    }
}
