// Stand-in for the MPAndroidChart library (not served by any registry): a LineChart's
// description text switch.
package com.github.mikephil.charting.components

class Description {
    var isEnabled = true
}
