// Stand-in for the MPAndroidChart library (not served by any registry): one point of a data set.
package com.github.mikephil.charting.data

class Entry(val x: Float, val y: Float)
