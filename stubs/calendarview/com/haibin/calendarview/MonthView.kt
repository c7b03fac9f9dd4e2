// Stand-in for the CalendarView library (com.haibin.calendarview, not served by any registry): the view
// that draws one month, seven cells a row, through the hooks a subclass implements; a tap on a cell
// selects that day.
package com.haibin.calendarview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.MotionEvent
import android.view.View

abstract class MonthView(context: Context) : View(context) {

    protected var mItemWidth = 0
    protected var mItemHeight = (56 * resources.displayMetrics.density).toInt()

    protected val mCurMonthTextPaint = textPaint(0xFF333333.toInt())
    protected val mOtherMonthTextPaint = textPaint(0xFFCCCCCC.toInt())
    protected val mCurDayTextPaint = textPaint(0xFF4D9BC7.toInt())
    protected val mSelectTextPaint = textPaint(Color.WHITE)
    protected val mSchemeTextPaint = textPaint(0xFF4D9BC7.toInt())
    protected val mSelectedPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF4D9BC7.toInt()
        style = Paint.Style.FILL
    }

    // Set by CalendarView: the cells shown (whole weeks), the selected day, the marked days by key.
    internal var items: List<Calendar> = emptyList()
    internal var selected: Calendar? = null
    internal var schemes: Map<String, Calendar> = emptyMap()
    internal var onDayClick: ((Calendar) -> Unit)? = null

    private fun textPaint(c: Int) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = c
        textAlign = Paint.Align.CENTER
        textSize = 14 * resources.displayMetrics.scaledDensity
    }

    // Returns true when the scheme is to be drawn over the selected day too.
    protected abstract fun onDrawSelected(canvas: Canvas?, calendar: Calendar?, x: Int, y: Int, hasScheme: Boolean): Boolean

    protected abstract fun onDrawScheme(canvas: Canvas?, calendar: Calendar?, x: Int, y: Int)

    protected abstract fun onDrawText(canvas: Canvas?, calendar: Calendar?, x: Int, y: Int, hasScheme: Boolean, isSelected: Boolean)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        mItemWidth = width / 7
        setMeasuredDimension(width, items.size / 7 * mItemHeight)
    }

    override fun onDraw(canvas: Canvas) {
        items.forEachIndexed { i, calendar ->
            val x = i % 7 * mItemWidth
            val y = i / 7 * mItemHeight
            val hasScheme = schemes.containsKey(calendar.toString())
            val isSelected = calendar.toString() == selected?.toString()
            val drawScheme = if (isSelected) onDrawSelected(canvas, calendar, x, y, hasScheme) else true
            if (hasScheme && drawScheme) onDrawScheme(canvas, calendar, x, y)
            onDrawText(canvas, calendar, x, y, hasScheme, isSelected)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP && mItemWidth > 0) {
            val col = (event.x / mItemWidth).toInt()
            val row = (event.y / mItemHeight).toInt()
            if (col in 0..6 && event.y >= 0) items.getOrNull(row * 7 + col)?.let { onDayClick?.invoke(it) }
        }
        return true
    }
}
