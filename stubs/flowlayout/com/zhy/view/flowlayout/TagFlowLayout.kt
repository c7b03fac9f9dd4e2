// Stand-in for the zhy FlowLayout library (not served by any registry): a FlowLayout of tags
// from a TagAdapter; a tap on a tag toggles its selection (view.isSelected) and calls the
// adapter's setSelected.
package com.zhy.view.flowlayout

import android.content.Context
import android.util.AttributeSet

class TagFlowLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FlowLayout(context, attrs) {
    private var tagAdapter: TagAdapter<*>? = null
    private val selected = HashSet<Int>()

    val selectedList: Set<Int>
        get() = HashSet(selected)

    var adapter: TagAdapter<*>
        get() = tagAdapter!!
        @JvmName("assignAdapter") set(value) = setAdapter(value)

    fun setAdapter(adapter: TagAdapter<*>) {
        tagAdapter?.onChanged = null
        tagAdapter = adapter
        adapter.onChanged = { reselect ->
            if (reselect) {
                selected.clear()
                selected.addAll(adapter.preselected)
            }
            selected.retainAll((0 until adapter.getCount()).toSet())
            fill()
        }
        adapter.onChanged!!(true)
    }

    private fun fill() {
        val adapter = tagAdapter!!
        removeAllViews()
        for (position in 0 until adapter.getCount()) {
            val view = adapter.viewAt(this, position)
            view.isSelected = position in selected
            view.setOnClickListener {
                if (!selected.remove(position)) selected.add(position)
                view.isSelected = position in selected
                adapter.tapped(position)
            }
            addView(view)
        }
    }
}
