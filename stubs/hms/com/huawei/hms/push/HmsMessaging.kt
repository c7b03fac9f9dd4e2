// Stand-in for the HMS push SDK (a push service, not served by any registry): the calls
// TuneApplication makes; no push channel is opened.
package com.huawei.hms.push

import android.content.Context

class HmsMessaging private constructor() {
    var isAutoInitEnabled: Boolean = false

    companion object {
        private val instance = HmsMessaging()

        fun getInstance(context: Context): HmsMessaging = instance
    }
}
