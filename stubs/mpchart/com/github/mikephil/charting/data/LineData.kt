// Stand-in for the MPAndroidChart library (not served by any registry): the data sets a LineChart
// draws, in order.
package com.github.mikephil.charting.data

class LineData(val dataSets: List<LineDataSet>)
