// Stand-in for the AppIntro library (not served by any registry): an activity that shows the added
// slides one at a time, with dots and a next/done button; done calls onDonePressed. There is no
// skip button (the app turns it off).
package com.github.appintro

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

/**
 * Shows the added slide fragments one at a time in a single container, swapping the fragment on
 * each next press and calling onDonePressed on the last slide. After every change, updateBar
 * refreshes the button text and the dot indicator. The current index is kept across recreation
 * through the saved bundle.
 */
open class AppIntro2 : AppCompatActivity() {

    private val slides = ArrayList<Fragment>()
    private var current = 0
    private val containerId = View.generateViewId()
    private lateinit var indicator: Indicator
    private lateinit var nextButton: Button
    private var selectedColor = Color.WHITE
    private var unselectedColor = Color.GRAY

    protected var isIndicatorEnabled = true
        set(value) { field = value; updateBar() }

    /**
     * Setting this has no effect in this stub, which never shows a skip button, unlike AppIntro,
     * where true shows one.
     */
    protected var isSkipButtonEnabled = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Slides restored by the fragment manager are dropped: the subclass adds them again.
        val restored = supportFragmentManager.fragments
        if (restored.isNotEmpty()) {
            supportFragmentManager.beginTransaction().apply { restored.forEach { remove(it) } }.commitNow()
        }
        current = savedInstanceState?.getInt("appintro_current") ?: 0
        val root = FrameLayout(this)
        root.addView(FrameLayout(this).apply { id = containerId }, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        val bar = FrameLayout(this)
        nextButton = Button(this).apply {
            tag = "appintro_next"
            setOnClickListener {
                if (current < slides.size - 1) showSlide(current + 1) else onDonePressed(slides.getOrNull(current))
            }
        }
        indicator = Indicator(this)
        bar.addView(indicator, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER))
        bar.addView(nextButton, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.END or Gravity.CENTER_VERTICAL))
        root.addView(bar, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM))
        setContentView(root)
        updateBar()
    }

    // The subclass has added its slides by now.
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        if (slides.isNotEmpty()) showSlide(current.coerceIn(0, slides.size - 1))
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("appintro_current", current)
    }

    protected fun addSlide(fragment: Fragment) {
        slides.add(fragment)
        updateBar()
    }

    protected fun setIndicatorColor(selectedIndicatorColor: Int, unselectedIndicatorColor: Int) {
        selectedColor = selectedIndicatorColor
        unselectedColor = unselectedIndicatorColor
        updateBar()
    }

    protected open fun onDonePressed(currentFragment: Fragment?) {}

    private fun showSlide(index: Int) {
        current = index
        supportFragmentManager.beginTransaction().replace(containerId, slides[index]).commitNow()
        updateBar()
    }

    private fun updateBar() {
        if (!::nextButton.isInitialized) return
        nextButton.text = if (current >= slides.size - 1) "DONE" else "NEXT"
        indicator.visibility = if (isIndicatorEnabled) View.VISIBLE else View.GONE
        indicator.requestLayout()
        indicator.invalidate()
    }

    // One dot per slide, the current one in the selected colour.
    private inner class Indicator(context: Context) : View(context) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val step = 16 * resources.displayMetrics.density

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) =
            setMeasuredDimension((step * slides.size).toInt(), step.toInt())

        override fun onDraw(canvas: Canvas) {
            for (i in slides.indices) {
                paint.color = if (i == current) selectedColor else unselectedColor
                canvas.drawCircle(step * i + step / 2, step / 2, step / 4, paint)
            }
        }
    }
}
