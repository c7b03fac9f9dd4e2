package com.pelrinex.brainlinktune.adapter

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Drag to reorder the presets of PresetActivity while the adapter is editing (long press). Only
 * the rows that show the order handle move: not the first row, not row 5 and not the footer
 * (position presetModels.size).
 */
class ItemMoveCallback(private val adapter: PresetRecyclerViewAdapter) : ItemTouchHelper.Callback() {

    private fun canMove(position: Int): Boolean {
        return adapter.isEditing && position != 0 && position != 5 && position < adapter.presetModels.size
    }

    override fun isLongPressDragEnabled(): Boolean {
        return adapter.isEditing
    }

    override fun isItemViewSwipeEnabled(): Boolean {
        return false
    }

    override fun getMovementFlags(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder
    ): Int {
        val dragFlags =
            if (canMove(viewHolder.bindingAdapterPosition)) ItemTouchHelper.UP or ItemTouchHelper.DOWN else 0
        return makeMovementFlags(dragFlags, 0)
    }

    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean {
        val from = viewHolder.bindingAdapterPosition
        val to = target.bindingAdapterPosition
        if (!canMove(from) || !canMove(to)) {
            return false
        }
        adapter.onRowMoved(from, to)
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
    }
}
