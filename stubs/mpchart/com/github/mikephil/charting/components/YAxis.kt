// Stand-in for the MPAndroidChart library (not served by any registry): a LineChart's Y axis; the
// data is drawn between axisMinimum and axisMaximum (the data's own range when not set).
package com.github.mikephil.charting.components

class YAxis : AxisBase() {
    var axisMinimum = Float.NaN
    var axisMaximum = Float.NaN
    internal var shown = true

    fun setEnabled(enabled: Boolean) {
        shown = enabled
    }
}
