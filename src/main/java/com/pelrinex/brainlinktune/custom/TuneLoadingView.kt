/*
 * A centre popup with no behaviour of its own; it only supplies the view_loading layout for XPopup
 * to inflate.
 */
package com.pelrinex.brainlinktune.custom

import android.content.Context
import com.lxj.xpopup.core.CenterPopupView
import com.pelrinex.brainlinktune.R

class TuneLoadingView(context: Context):CenterPopupView(context) {
    override fun getImplLayoutId(): Int {
        return R.layout.view_loading
    }
}
