/*
 * A centre popup that holds a LineChart and plots attention and meditation values against their
 * list index on a fixed 0 to 100 scale. onCreate binds and styles the chart, so setValueArray must
 * be called only after the popup has been created. setValueArray turns the two lists into two
 * styled cubic-bezier datasets and replaces the chart's data with them.
 */
package com.pelrinex.brainlinktune.custom

import android.content.Context
import android.graphics.Color
import androidx.core.content.ContextCompat
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.lxj.xpopup.core.CenterPopupView
import com.pelrinex.brainlinktune.R
import com.pelrinex.brainlinktune.TuneApplication

class TuneChartView(context: Context) : CenterPopupView(context) {
    /**
     * This is bound in onCreate, and reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var chartView: LineChart


    override fun getImplLayoutId(): Int {
        return R.layout.view_chart
    }

    override fun onCreate() {
        super.onCreate()
        chartView = findViewById(R.id.chart)
        // Horizontal scaling is turned off, while vertical scaling keeps the chart's default.
        chartView.setScaleXEnabled(false)
        chartView.getAxisRight().setEnabled(false)
        // The left axis is pinned to 0 to 100 whatever the data holds, so the two lines share one
        // stable scale.
        chartView.axisLeft.axisMinimum = 0f
        chartView.axisLeft.axisMaximum = 100f
        chartView.legend.isEnabled = false
        chartView.axisLeft.setDrawGridLines(false)
        chartView.xAxis.setDrawGridLines(false)
        chartView.xAxis.isGranularityEnabled = true
        chartView.xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        chartView.axisLeft.textSize = 14f
        chartView.axisLeft.textColor = Color.parseColor("#a3a3a5")
        chartView.xAxis.textSize = 14f
        chartView.xAxis.textColor = Color.parseColor("#d9dadb")
        chartView.axisLeft.gridLineWidth = 0.5f
        chartView.description.isEnabled = false
    }


    fun setValueArray(attentionArray: ArrayList<Int>, meditationArray: ArrayList<Int>) {
        val entriesAttention = mutableListOf<Entry>()
        val entriesMed = mutableListOf<Entry>()
        // If the lengths differ, nothing is drawn and the chart keeps its earlier data. For
        // example, 3 attention values and 2 meditation values are ignored. Two empty lists pass
        // this check and give two empty datasets.
        if (attentionArray.size == meditationArray.size) {
            val size = attentionArray.size
            for (i in 0 until size) {
                // The index becomes the x value, so the value at index 2 is drawn at x = 2.
                entriesAttention.add(Entry(i.toFloat(), attentionArray[i].toFloat()))
                entriesMed.add(Entry(i.toFloat(), meditationArray[i].toFloat()))
            }
            // The label comes from application resources, but the legend is disabled, so it is not
            // shown on screen.
            val setAttention = LineDataSet(entriesAttention, TuneApplication.instance().resources.getString(R.string.attention))
            setAttention.color = Color.parseColor("#ffad64")
            setAttention.setDrawCircles(false)
            setAttention.setGradientColor(Color.parseColor("#f83600"), Color.parseColor("#f9d423"))
            setAttention.setDrawFilled(false)
            setAttention.valueTextSize = 10f
            setAttention.valueTextColor = Color.parseColor("#a3a3a5")
            setAttention.mode = LineDataSet.Mode.CUBIC_BEZIER
            setAttention.fillDrawable = ContextCompat.getDrawable(context,R.drawable.focus_gradient)
            val setMed = (LineDataSet(entriesMed, TuneApplication.instance().resources.getString(R.string.med)))
            setMed.color = Color.parseColor("#4cc5f6")
            setMed.setDrawCircles(false)
            setMed.setDrawFilled(false)
            setMed.valueTextSize = 10f
            setMed.valueTextColor = Color.parseColor("#a3a3a5")
            setMed.mode = LineDataSet.Mode.CUBIC_BEZIER
            setMed.fillDrawable = ContextCompat.getDrawable(context,R.drawable.relax_gradient)
            setMed.setGradientColor(Color.parseColor("#209CFF"), Color.parseColor("#68E0CF"))
            // Both sets go into one LineData, so each call replaces both lines together.
            chartView.setData(LineData(listOf(setAttention, setMed)))
            // This makes the chart recompute its state from the new data.
            chartView.notifyDataSetChanged()
        }
    }


}
