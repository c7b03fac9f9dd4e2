// Stand-in for the MiPush SDK (a push service, not served by any registry): the call
// TuneApplication makes; nothing is registered.
package com.xiaomi.mipush.sdk

import android.content.Context

object MiPushClient {
    fun registerPush(context: Context, appId: String, appKey: String) {
    }
}
