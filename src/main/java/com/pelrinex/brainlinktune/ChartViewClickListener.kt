/*
 * Shows the fragment's chart view on click and fills it with the recent model's focus and relax
 * arrays. If the view is already attached to a window the arrays are set at once; otherwise a
 * one-shot attach listener sets them when attachment happens.
 */
package com.pelrinex.brainlinktune

import android.view.View
import androidx.core.view.ViewCompat

internal class ChartViewClickListener(private val fragment: MainFragment) : View.OnClickListener {
    override fun onClick(v: View?) {
        fragment.chartView.show()
        val chartView = fragment.chartView
        if (!ViewCompat.isAttachedToWindow(chartView)) {
            chartView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View?) {
                    // The listener removes itself first, so a later re-attachment does not reload
                    // the arrays.
                    chartView.removeOnAttachStateChangeListener(this)
                    val model = fragment.recentModel
                    if (model?.focusArr != null && fragment.recentModel?.relaxArr != null) {
                        fragment.chartView.setValueArray(
                            fragment.recentModel?.focusArr!!,
                            fragment.recentModel?.relaxArr!!
                        )
                    }
                }

                override fun onViewDetachedFromWindow(v: View?) {

                }

            })
        } else {
            val model = fragment.recentModel
            // Arrays are passed only when both are non-null; otherwise the chart keeps whatever it
            // already showed.
            if (model?.focusArr != null && fragment.recentModel?.relaxArr != null) {
                fragment.chartView.setValueArray(
                    fragment.recentModel?.focusArr!!,
                    fragment.recentModel?.relaxArr!!
                )
            }
        }
    }
}
