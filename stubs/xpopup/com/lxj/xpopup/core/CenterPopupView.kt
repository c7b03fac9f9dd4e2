// Stand-in for the XPopup library (not served by any registry): a popup whose layout
// (getImplLayoutId) is shown centred over the current activity's content while shown.
package com.lxj.xpopup.core

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout

open class CenterPopupView(context: Context) : FrameLayout(context) {
    private var created = false

    open fun getImplLayoutId(): Int = 0

    // Runs once, when the popup is first shown, after its layout is inflated.
    open fun onCreate() {}

    init {
        setBackgroundColor(Color.parseColor("#80000000"))
        isClickable = true
        // A tap on the dimmed area around the content dismisses the popup.
        setOnClickListener { dismiss() }
    }

    private fun activity(): Activity {
        var c = context
        while (c !is Activity) c = (c as ContextWrapper).baseContext
        return c as Activity
    }

    // Calls from other threads (network callbacks) are run on the main thread.
    private fun onMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else Handler(Looper.getMainLooper()).post(block)
    }

    open fun show() = onMain {
        if (!created) {
            created = true
            val content = LayoutInflater.from(context).inflate(getImplLayoutId(), this, false)
            content.isClickable = true
            addView(content, (content.layoutParams as LayoutParams).apply { gravity = Gravity.CENTER })
            onCreate()
        }
        if (parent == null) {
            activity().findViewById<ViewGroup>(android.R.id.content)
                .addView(this, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        }
    }

    open fun dismiss() = onMain { (parent as? ViewGroup)?.removeView(this) }
}
