// Stand-in for the CalendarView library (com.haibin.calendarview, not served by any registry): a month
// grid, weeks starting on Sunday, paged with scrollToNext/scrollToPre, with marked days and a tap
// selecting a day. The grid is drawn by the MonthView subclass named by the layout's app:month_view,
// made by reflection with (Context).
package com.haibin.calendarview

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import java.util.Calendar as JCalendar

class CalendarView(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs) {

    interface OnMonthChangeListener {
        fun onMonthChange(year: Int, month: Int)
    }

    interface OnCalendarSelectListener {
        fun onCalendarOutOfRange(calendar: Calendar?)
        fun onCalendarSelect(calendar: Calendar?, isClick: Boolean)
    }

    private val today = JCalendar.getInstance()
    val curYear = today.get(JCalendar.YEAR)
    val curMonth = today.get(JCalendar.MONTH) + 1
    val curDay = today.get(JCalendar.DAY_OF_MONTH)

    private val monthView: MonthView
    private var year = curYear
    private var month = curMonth
    private var monthChangeListener: OnMonthChangeListener? = null
    private var calendarSelectListener: OnCalendarSelectListener? = null

    init {
        val name = attrs.getAttributeValue((0 until attrs.attributeCount).first { attrs.getAttributeName(it) == "month_view" })
        monthView = context.classLoader.loadClass(name).getConstructor(Context::class.java).newInstance(context) as MonthView
        monthView.onDayClick = { onDayClick(it) }
        addView(monthView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        showMonth(curYear, curMonth)
    }

    fun setOnMonthChangeListener(listener: OnMonthChangeListener?) {
        monthChangeListener = listener
    }

    fun setOnCalendarSelectListener(listener: OnCalendarSelectListener?) {
        calendarSelectListener = listener
    }

    // Days whose key (Calendar.toString()) is in the map are drawn with their scheme.
    fun setSchemeDate(map: Map<String, Calendar>?) {
        monthView.schemes = map ?: emptyMap()
        monthView.invalidate()
    }

    fun scrollToNext() = moveMonth(1)

    fun scrollToPre() = moveMonth(-1)

    private fun moveMonth(step: Int) {
        val c = JCalendar.getInstance()
        c.clear()
        c.set(year, month - 1 + step, 1)
        showMonth(c.get(JCalendar.YEAR), c.get(JCalendar.MONTH) + 1)
        monthChangeListener?.onMonthChange(year, month)
    }

    // Whole weeks around the month; today is selected in the current month, else the 1st.
    private fun showMonth(y: Int, m: Int) {
        year = y
        month = m
        val c = JCalendar.getInstance()
        c.clear()
        c.set(y, m - 1, 1)
        val offset = c.get(JCalendar.DAY_OF_WEEK) - JCalendar.SUNDAY
        val rows = (offset + c.getActualMaximum(JCalendar.DAY_OF_MONTH) + 6) / 7
        c.add(JCalendar.DAY_OF_MONTH, -offset)
        monthView.items = List(rows * 7) {
            val day = Calendar()
            day.year = c.get(JCalendar.YEAR)
            day.month = c.get(JCalendar.MONTH) + 1
            day.day = c.get(JCalendar.DAY_OF_MONTH)
            day.isCurrentMonth = day.year == y && day.month == m
            day.isCurrentDay = day.year == curYear && day.month == curMonth && day.day == curDay
            c.add(JCalendar.DAY_OF_MONTH, 1)
            day
        }
        val selectedDay = if (y == curYear && m == curMonth) curDay else 1
        monthView.selected = monthView.items.first { it.isCurrentMonth && it.day == selectedDay }
        monthView.requestLayout()
        monthView.invalidate()
    }

    // A day of the next or previous month turns to that month first.
    private fun onDayClick(day: Calendar) {
        if (!day.isCurrentMonth) {
            showMonth(day.year, day.month)
            monthChangeListener?.onMonthChange(year, month)
        }
        val selected = monthView.items.first { it.toString() == day.toString() }
        monthView.selected = selected
        monthView.invalidate()
        calendarSelectListener?.onCalendarSelect(selected, true)
    }
}
