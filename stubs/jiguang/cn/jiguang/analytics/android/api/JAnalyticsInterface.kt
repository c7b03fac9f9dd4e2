// Stand-in for the JAnalytics SDK (an analytics service, not served by any registry): the calls
// TuneApplication makes; nothing is collected or sent.
package cn.jiguang.analytics.android.api

import android.content.Context

object JAnalyticsInterface {
    fun setDebugMode(debug: Boolean) {
    }

    fun init(context: Context) {
    }
}
