/*
 * A month grid for the haibin CalendarView that draws each day as a number in the cell. The
 * selected day gets a filled circle, and days with a scheme get a small dot near the bottom. The
 * scheme dot is drawn in onDrawText, not in onDrawScheme.
 */
package com.pelrinex.brainlinktune.custom

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import com.haibin.calendarview.Calendar
import com.haibin.calendarview.MonthView

class TuneMonthView(context: Context) : MonthView(context) {
    private fun dipToPx(context: Context, dpValue: Float): Int {
        val scale = context.resources.displayMetrics.density
        // The result is truncated after adding 0.5. For example, 14dp at density 1.3 gives 18.2 +
        // 0.5 = 18.7, which becomes 18.
        return (dpValue * scale + 0.5f).toInt()
    }

    override fun onDrawSelected(canvas: Canvas?, calendar: Calendar?, x: Int, y: Int, hasScheme: Boolean): Boolean {
        // The circle centre sits 3 px right of and 20 px above the cell centre; these offsets are
        // raw pixels, not dp.
        canvas!!.drawCircle((x + mItemWidth / 2 + 3).toFloat(), (y + mItemHeight / 2 - 20).toFloat(), dipToPx(context, 14f).toFloat(), mSelectedPaint)
        return true
    }

    override fun onDrawScheme(canvas: Canvas?, calendar: Calendar?, x: Int, y: Int) {
        System.out.print("111")
    }

    override fun onDrawText(canvas: Canvas?, calendar: Calendar?, x: Int, y: Int, hasScheme: Boolean, isSelected: Boolean) {
        val cx = x + mItemWidth / 2
        // Canvas.drawText treats cy as the text baseline, so the number sits just above the cell's
        // middle.
        val cy = y + mItemHeight / 2
        if (isSelected) {
            canvas!!.drawText(calendar!!.day.toString(), cx.toFloat(), cy.toFloat(), mSelectTextPaint)
        } else {
            val selectTextPaint: Paint = if (calendar!!.isCurrentMonth) mCurMonthTextPaint else mOtherMonthTextPaint
            // The today paint overrides the current-month and other-month choice. A selected day
            // skips both and uses mSelectTextPaint.
            val finalTextPaint: Paint = if (calendar.isCurrentDay) mCurDayTextPaint else selectTextPaint
            canvas!!.drawText(calendar.day.toString(), cx.toFloat(), cy.toFloat(), finalTextPaint)
        }
        if (hasScheme) {
            // small dot near the bottom of the cell marks a day with a scheme
            canvas.drawCircle(cx.toFloat(), (y + mItemHeight - dipToPx(context, 4f)).toFloat(), dipToPx(context, 4f).toFloat(),
                    mSchemeTextPaint)
        }
    }
}
