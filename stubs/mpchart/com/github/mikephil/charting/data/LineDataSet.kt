// Stand-in for the MPAndroidChart library (not served by any registry): a labelled line of
// entries and how it is drawn.
package com.github.mikephil.charting.data

import android.graphics.Color
import android.graphics.drawable.Drawable

class LineDataSet(val entries: List<Entry>, val label: String) {
    enum class Mode { LINEAR, CUBIC_BEZIER }

    var color = Color.CYAN
    var mode = Mode.LINEAR
    var valueTextSize = 10f
    var valueTextColor = Color.BLACK
    var fillDrawable: Drawable? = null
    internal var circles = true
    internal var filled = false
    internal var gradientColors: IntArray? = null

    fun setDrawCircles(enabled: Boolean) {
        circles = enabled
    }

    fun setDrawFilled(filled: Boolean) {
        this.filled = filled
    }

    // The line is shaded from startColor (left) to endColor (right).
    fun setGradientColor(startColor: Int, endColor: Int) {
        gradientColors = intArrayOf(startColor, endColor)
    }
}
