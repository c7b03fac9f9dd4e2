// Stand-in for the zhy FlowLayout library (not served by any registry): the adapter giving a
// TagFlowLayout its tag views and its initially selected positions.
package com.zhy.view.flowlayout

import android.view.View

// The list may be null, as callers pass it from models read by Gson: then there are no tags.
abstract class TagAdapter<T>(private val datas: List<T>?) {
    internal var preselected: Set<Int> = emptySet()
    internal var onChanged: ((reselect: Boolean) -> Unit)? = null

    abstract fun getView(parent: FlowLayout, position: Int, t: T): View

    // Called on each tap of the tag at position, after its selection was toggled.
    open fun setSelected(position: Int, t: T) {}

    internal fun getCount() = datas?.size ?: 0

    // Positions shown selected when the adapter is set on a TagFlowLayout.
    fun setSelectedList(set: Set<Int>) {
        preselected = HashSet(set)
        onChanged?.invoke(true)
    }

    // Redraws every tag, keeping the selection.
    fun notifyDataChanged() {
        onChanged?.invoke(false)
    }

    internal fun viewAt(parent: FlowLayout, position: Int) = getView(parent, position, datas!![position])
    internal fun tapped(position: Int) = setSelected(position, datas!![position])
}
