// Stand-in for the XPopup library (not served by any registry): the builder the app uses to get
// its custom popups.
package com.lxj.xpopup

import android.content.Context
import com.lxj.xpopup.core.CenterPopupView

class XPopup {
    class Builder(context: Context?) {
        // The popup is returned as given; it is shown later with show().
        fun asCustom(popupView: CenterPopupView): CenterPopupView = popupView
    }
}
