// Stand-in for the CalendarView library (com.haibin.calendarview, not served by any registry): one day
// of the month grid. toString() is its "yyyyMMdd" key, the key of the scheme map.
package com.haibin.calendarview

import java.io.Serializable
import java.util.Locale

class Calendar : Serializable {
    var year = 0
    var month = 0
    var day = 0
    var isCurrentMonth = false
    var isCurrentDay = false

    override fun toString() = String.format(Locale.US, "%d%02d%02d", year, month, day)
}
