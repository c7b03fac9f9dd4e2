// Stand-in for the MPAndroidChart library (not served by any registry): a LineChart's X axis,
// labelled with the X values.
package com.github.mikephil.charting.components

class XAxis : AxisBase() {
    enum class XAxisPosition { TOP, BOTTOM }

    // With granularity on, labels fall on whole X values only.
    var isGranularityEnabled = false
    internal var side = XAxisPosition.TOP

    fun setPosition(pos: XAxisPosition) {
        side = pos
    }
}
