// Stand-in for the TakePhoto library (not served by any registry): the activity permissions are asked from.
package com.jph.takephoto.model

import android.app.Activity

class TContextWrap private constructor(val activity: Activity) {
    companion object {
        @JvmStatic
        fun of(activity: Activity) = TContextWrap(activity)
    }
}
