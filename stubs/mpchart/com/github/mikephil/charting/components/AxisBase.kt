// Stand-in for the MPAndroidChart library (not served by any registry): what the X and Y axes of
// a LineChart share (label text, grid lines).
package com.github.mikephil.charting.components

import android.graphics.Color

abstract class AxisBase {
    var textSize = 10f
    var textColor = Color.BLACK
    var gridLineWidth = 1f
    internal var gridOn = true

    fun setDrawGridLines(enabled: Boolean) {
        gridOn = enabled
    }
}
