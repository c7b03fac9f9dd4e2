/*
 * Draws a ring of 40 short ticks, and the share of filled ticks follows a progress fraction.
 * setProgress and reset only store the value and call postInvalidate, so they can be called from
 * any thread, and onDraw repaints the ring from the stored value.
 */
package com.pelrinex.brainlinktune.custom

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

class ProgressView(context: Context, attrs: AttributeSet) : View(context, attrs) {
    private var progress = 0.0f
    private val paint = Paint()
    fun setProgress(progress: Float) {
        this.progress = progress
        postInvalidate()
    }

    fun reset() {
        progress = 0.0f
        postInvalidate()
    }

    var size = 0.0f
    private var radius = 0.0f
    var color = 0
    var fillColor = 0
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // This replaces the init value of size / 2 with half the laid-out height, so the ring is
        // centred on a square as tall as the view.
        radius = height.toFloat() / 2
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        if (canvas != null) {
            // 40 ticks around the centre, each 9 degrees apart; ticks up to the progress use fillColor
            for (i in 1..40) {
                // Progress is read as a fraction from 0 to 1. For example, 0.5 fills ticks 1 to
                // 20, because 20 / 40 = 0.5. A progress of 0 fills none, and 1 or more fills all
                // 40.
                if (progress >= i / 40.0f) {
                    paint.color = fillColor
                } else {
                    paint.color = color
                }
                paint.strokeWidth = dipToPx(context, 3.0f)
                // Each tick is a vertical line at the top centre, 8dp long, and the canvas
                // rotation carries it around the ring.
                canvas.drawLine(radius,
                        dipToPx(context, 0.0f),
                        radius,
                        dipToPx(context, 8.0f),
                        paint)
                // The rotations add up: after 40 steps of 9 degrees the canvas has turned a full
                // 360 and is back where it began.
                canvas.rotate(9.0f, radius, radius)
            }
        }
    }

    private fun dipToPx(context: Context, dpValue: Float): Float {
        val scale = context.resources.displayMetrics.density
        return dpValue * scale + 0.5f
    }

    init {
        size = dipToPx(context, 114.0f)
        radius = size / 2
        color = Color.parseColor("#4483a7")
        fillColor = Color.WHITE
    }
}
