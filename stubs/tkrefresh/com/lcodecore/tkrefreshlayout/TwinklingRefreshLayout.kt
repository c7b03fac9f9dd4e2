// Stand-in for the TwinklingRefreshLayout library (not served by any registry): a FrameLayout
// around one scrolling child. Pulling down at the top past the header height and releasing
// refreshes (onRefresh); pulling up at the end past it loads more (onLoadMore).
package com.lcodecore.tkrefreshlayout

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout

class TwinklingRefreshLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private val headerHeight = (70 * resources.displayMetrics.density).toInt()
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var header: View? = null
    private var listener: RefreshListenerAdapter? = null
    private var downY = 0f
    private var pull = 0 // 1 pulling down, -1 pulling up

    private fun content(): View? = (0 until childCount).map { getChildAt(it) }.firstOrNull { it !== header }

    fun setHeaderView(view: View) {
        header?.let { removeView(it) }
        header = view
        addView(view, LayoutParams(LayoutParams.MATCH_PARENT, 0))
    }

    fun setOnRefreshListener(refreshListener: RefreshListenerAdapter) {
        listener = refreshListener
    }

    private fun onMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else Handler(Looper.getMainLooper()).post(block)
    }

    private fun setHeaderHeight(h: Int) {
        header?.let { it.layoutParams = it.layoutParams.apply { height = h } }
        content()?.translationY = h.toFloat()
    }

    // Shows the header and calls onRefresh, as a full pull-down does.
    fun startRefresh() = onMain {
        setHeaderHeight(headerHeight)
        listener?.onRefresh(this)
    }

    fun finishRefreshing() = onMain { setHeaderHeight(0) }

    // Calls onLoadMore, as a full pull-up at the end does.
    fun startLoadMore() = onMain { listener?.onLoadMore(this) }

    fun finishLoadmore() = onMain { content()?.translationY = 0f }

    // Pulling starts once moved past the touch slop while the content can't scroll further.
    private fun decide(dy: Float) {
        val child = content() ?: return
        if (dy > touchSlop && !child.canScrollVertically(-1)) pull = 1
        else if (dy < -touchSlop && !child.canScrollVertically(1)) pull = -1
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> { downY = ev.y; pull = 0 }
            MotionEvent.ACTION_MOVE -> decide(ev.y - downY)
        }
        return pull != 0
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        val dy = ev.y - downY
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> { downY = ev.y; pull = 0 }
            MotionEvent.ACTION_MOVE -> if (pull == 0) decide(dy) else if (pull == 1) {
                setHeaderHeight(maxOf(0f, dy / 2).toInt())
                listener?.onPullingDown(this, dy / 2 / headerHeight)
            } else if (pull == -1) {
                content()?.translationY = minOf(0f, dy / 2)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                val done = ev.actionMasked == MotionEvent.ACTION_UP && Math.abs(dy / 2) >= headerHeight
                if (pull == 1) {
                    if (done) startRefresh() else setHeaderHeight(0)
                } else if (pull == -1) {
                    content()?.translationY = 0f
                    if (done) startLoadMore()
                }
                pull = 0
            }
        }
        return true
    }
}
