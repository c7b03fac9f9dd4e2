// Stand-in for the MPAndroidChart library (not served by any registry): a View drawing each data
// set of its LineData as a line over the left Y axis range, with axis labels.
package com.github.mikephil.charting.charts

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import kotlin.math.ceil

/**
 * Each onDraw lays out the left axis labels and grid, the X labels, every non-empty data set as a
 * straight or cubic path (with an optional gradient stroke, a clipped fill drawable and circles)
 * and the legend labels, all from the last setData. When no axis minimum or maximum is set, the Y
 * range runs exactly from the lowest to the highest value, while MPAndroidChart's YAxis adds 10%
 * space above and below by default. The right axis and the description are never drawn, and taps
 * neither highlight nor zoom, although MPAndroidChart shows both by default and highlights a
 * tapped value.
 */
class LineChart @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    val axisLeft = YAxis()
    private val axisRight = YAxis()
    val xAxis = XAxis()
    val legend = Legend()
    val description = Description()
    private var data: LineData? = null
    private val density = resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    fun getAxisRight(): YAxis = axisRight

    // There is no zooming in this chart (the app turns it off).
    fun setScaleXEnabled(enabled: Boolean) {}

    fun setData(data: LineData) {
        this.data = data
        invalidate()
    }

    fun notifyDataSetChanged() = invalidate()

    private fun label(v: Float) = if (v == v.toInt().toFloat()) v.toInt().toString() else String.format("%.1f", v)

    override fun onDraw(canvas: Canvas) {
        val sets = data?.dataSets?.filter { it.entries.isNotEmpty() } ?: return
        if (sets.isEmpty()) return
        val points = sets.flatMap { it.entries }
        val yMin = if (axisLeft.axisMinimum.isNaN()) points.minOf { it.y } else axisLeft.axisMinimum
        var yMax = if (axisLeft.axisMaximum.isNaN()) points.maxOf { it.y } else axisLeft.axisMaximum
        if (yMax <= yMin) yMax = yMin + 1
        val xMin = points.minOf { it.x }
        var xMax = points.maxOf { it.x }
        if (xMax <= xMin) xMax = xMin + 1

        // The area the lines fill, inside the labels.
        val gap = 4 * density
        paint.style = Paint.Style.FILL
        paint.textSize = axisLeft.textSize * density
        var left = paddingLeft.toFloat()
        if (axisLeft.shown) left += paint.measureText(label(yMax)).coerceAtLeast(paint.measureText(label(yMin))) + gap
        var top = paddingTop + axisLeft.textSize * density / 2
        var bottom = height - paddingBottom - axisLeft.textSize * density / 2
        val xText = xAxis.textSize * density
        if (xAxis.side == XAxis.XAxisPosition.BOTTOM) bottom -= xText + gap else top += xText + gap
        if (legend.isEnabled) bottom -= 10 * density + gap
        val right = width - paddingRight - paint.measureText(label(xMax)) / 2
        if (right <= left || bottom <= top) return
        fun px(x: Float) = left + (x - xMin) / (xMax - xMin) * (right - left)
        fun py(y: Float) = bottom - (y - yMin) / (yMax - yMin) * (bottom - top)

        // Left axis: six labels from minimum to maximum, with grid lines.
        if (axisLeft.shown) for (i in 0..5) {
            val v = yMin + (yMax - yMin) * i / 5
            paint.style = Paint.Style.FILL
            paint.color = axisLeft.textColor
            paint.textAlign = Paint.Align.RIGHT
            canvas.drawText(label(v), left - gap, py(v) + paint.textSize / 3, paint)
            if (axisLeft.gridOn) {
                paint.strokeWidth = axisLeft.gridLineWidth * density
                canvas.drawLine(left, py(v), right, py(v), paint)
            }
        }

        // X axis: about six labels, on whole values when granularity is on.
        var step = (xMax - xMin) / 5
        if (xAxis.isGranularityEnabled) step = ceil(step.toDouble()).toFloat().coerceAtLeast(1f)
        paint.textSize = xText
        paint.textAlign = Paint.Align.CENTER
        val labelY = if (xAxis.side == XAxis.XAxisPosition.BOTTOM) bottom + gap + xText else top - gap
        var x = xMin
        while (x <= xMax + step / 1000) {
            paint.style = Paint.Style.FILL
            paint.color = xAxis.textColor
            canvas.drawText(label(x), px(x), labelY, paint)
            if (xAxis.gridOn) {
                paint.strokeWidth = xAxis.gridLineWidth * density
                canvas.drawLine(px(x), top, px(x), bottom, paint)
            }
            x += step
        }

        // Each data set as a line, in order, so later sets paint over earlier ones.
        for (set in sets) {
            val path = Path()
            set.entries.forEachIndexed { i, e ->
                if (i == 0) path.moveTo(px(e.x), py(e.y))
                else {
                    val p = set.entries[i - 1]
                    if (set.mode == LineDataSet.Mode.CUBIC_BEZIER) {
                        val mid = (px(p.x) + px(e.x)) / 2
                        path.cubicTo(mid, py(p.y), mid, py(e.y), px(e.x), py(e.y))
                    } else path.lineTo(px(e.x), py(e.y))
                }
            }
            val fill = set.fillDrawable
            if (set.filled && fill != null) {
                val area = Path(path)
                area.lineTo(px(set.entries.last().x), bottom)
                area.lineTo(px(set.entries.first().x), bottom)
                area.close()
                canvas.save()
                canvas.clipPath(area)
                fill.setBounds(left.toInt(), top.toInt(), right.toInt(), bottom.toInt())
                fill.draw(canvas)
                canvas.restore()
            }
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 2 * density
            paint.color = set.color
            paint.shader = set.gradientColors?.let { LinearGradient(left, 0f, right, 0f, it[0], it[1], Shader.TileMode.CLAMP) }
            canvas.drawPath(path, paint)
            paint.shader = null
            if (set.circles) {
                paint.style = Paint.Style.FILL
                for (e in set.entries) canvas.drawCircle(px(e.x), py(e.y), 3 * density, paint)
            }
        }

        // Legend: each set's label in its colour, under the chart.
        if (legend.isEnabled) {
            paint.style = Paint.Style.FILL
            paint.textSize = 10 * density
            paint.textAlign = Paint.Align.LEFT
            var lx = left
            for (set in sets) {
                paint.color = set.color
                canvas.drawText(set.label, lx, height - paddingBottom.toFloat(), paint)
                lx += paint.measureText(set.label) + 3 * gap
            }
        }
    }
}
