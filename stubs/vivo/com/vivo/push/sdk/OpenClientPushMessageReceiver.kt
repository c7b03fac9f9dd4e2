// Stand-in for the vivo push SDK (a push service, not served by any registry): the receiver the
// app's vivo.PushMessageReceiverImpl extends; it receives nothing from a push service.
package com.vivo.push.sdk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

open class OpenClientPushMessageReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
    }
}
