// Stand-in for the TwinklingRefreshLayout library (not served by any registry): the header shown
// above the content while pulled or refreshing, a spinning arc.
package com.lcodecore.tkrefreshlayout.header.progresslayout

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View

class ProgressLayout(context: Context) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 3 * resources.displayMetrics.density
        color = Color.GRAY
    }
    private var angle = 0f

    override fun onDraw(canvas: Canvas) {
        val r = minOf(width, height) / 4f
        if (r <= 0) return
        canvas.drawArc(width / 2f - r, height / 2f - r, width / 2f + r, height / 2f + r, angle, 270f, false, paint)
        angle = (angle + 12) % 360
        if (isShown) postInvalidateDelayed(16)
    }
}
