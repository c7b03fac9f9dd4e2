// Stand-in for the MPAndroidChart library (not served by any registry): a LineChart's legend
// (the data set labels under the chart).
package com.github.mikephil.charting.components

class Legend {
    var isEnabled = true
}
