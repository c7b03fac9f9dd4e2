/*
 * Shows a list of preset rows followed by one extra footer row. The footer's layout and the row
 * controls both change with the isEditing flag. Each row's switch reports toggles through
 * onSwitchChanged, using a row index it reads back from the switch tag. Footer buttons forward to
 * the reset, save or upload callbacks. onRowMoved swaps entries in presetModels itself, so drag
 * reordering changes the caller's list. The footer's view type depends on isEditing, so the footer
 * must be rebound after the flag changes.
 */
package com.pelrinex.brainlinktune.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.pelrinex.brainlinktune.R
import com.pelrinex.brainlinktune.model.PresetModel

import java.util.Collections

class PresetRecyclerViewAdapter(var presetModels: ArrayList<PresetModel>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var isEditing = false
    var onSwitchChanged: ((position: Int, shouldOpen: Boolean) -> Unit)? = null
    var onResetBtnClick: (() -> Unit)? = null
    var onSaveBtnClick: (() -> Unit)? = null
    var onUploadBtnClick: (() -> Unit)? = null

    /**
     * The footer sits at position presetModels.size and gets type 1 while editing or 2 otherwise;
     * every other position is a preset row of type 0. For example, with 6 presets, positions 0 to
     * 5 are rows and position 6 is the footer.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position == presetModels.size) {
            if (isEditing) 1 else 2
        } else {
            0
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        return if (viewType == 0) {
            PresetViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.recycler_preset, parent, false)
            )
        } else if (viewType == 1) {
            PresetEditViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.recycler_preset_edit_footer, parent, false)
            )
        } else {
            PresetDefaultViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.recycler_preset_footer, parent, false)
            )
        }

    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int
    ) {
        // The casts below depend on getItemViewType having used the same isEditing value, so the
        // holder matches the footer kind chosen here.
        if (position == presetModels.size) {
            if (isEditing) {
                val editHolder = holder as PresetEditViewHolder
                editHolder.resetBtn.setOnClickListener {
                    onResetBtnClick?.invoke()
                }
                editHolder.saveBtn.setOnClickListener {
                    onSaveBtnClick?.invoke()
                }
            } else {
                val defaultHolder = holder as PresetDefaultViewHolder
                defaultHolder.uploadBtn.setOnClickListener {
                    onUploadBtnClick?.invoke()
                }
            }
        } else {
            val currentModel = presetModels[position]
            val viewHolder = holder as PresetViewHolder
            val currentImageResource = currentModel.imageResource
            viewHolder.typeImageView.setImageResource(currentImageResource)
            val currentText = currentModel.displayText
            viewHolder.typeTextView.text = currentText
            // The position is stored plus 1000 in the tag, and the listener subtracts 1000 to
            // recover it. For example, row 3 gets tag 1003 and reports position 3.
            viewHolder.presetSwitch.tag = position + 1000
            viewHolder.presetSwitch.visibility =
                if (currentModel.switchEnable) View.VISIBLE else View.GONE
            viewHolder.defaultTextView.visibility =
                if (currentModel.defaultEnable) View.VISIBLE else View.GONE
            viewHolder.orderImageView.visibility = View.GONE
            viewHolder.presetSwitch.isChecked = currentModel.switchChecked

            // In edit mode, every row except positions 0 and 5 hides its switch and default label
            // and shows the order image instead. Positions 0 and 5 keep the normal controls set
            // above.
            if (isEditing && position != 0 && position != 5) {
                viewHolder.presetSwitch.visibility = View.GONE
                viewHolder.defaultTextView.visibility = View.GONE
                viewHolder.orderImageView.visibility = View.VISIBLE
            }

            // A new listener replaces the one from any earlier binding of this recycled holder, so
            // each switch has only one listener.
            viewHolder.presetSwitch.setOnCheckedChangeListener(object :
                CompoundButton.OnCheckedChangeListener {

                override fun onCheckedChanged(
                    buttonView: CompoundButton,
                    isChecked: Boolean
                ) {
                    // The tag was written during bind, so the reported index is the row's position
                    // when it was last bound.
                    val currentTag = buttonView.tag as Int
                    onSwitchChanged?.invoke(currentTag - 1000, isChecked)
                }
            })
        }

    }

    override fun getItemCount(): Int {
        // The extra 1 is the footer, so an empty preset list still shows one footer row.
        return presetModels.size + 1
    }

    /**
     * The two entries are swapped in place, and RecyclerView is told so it can animate the row to
     * its new slot.
     */
    fun onRowMoved(fromPosition: Int, toPosition: Int) {
        Collections.swap(presetModels, fromPosition, toPosition)
        notifyItemMoved(fromPosition, toPosition)
    }

    inner class PresetViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val typeImageView: ImageView = itemView.findViewById(R.id.preset_imageview)
        val typeTextView: TextView = itemView.findViewById(R.id.preset_type_text)
        val defaultTextView: TextView = itemView.findViewById(R.id.default_text)
        val presetSwitch: Switch = itemView.findViewById(R.id.preset_switch)
        val orderImageView: ImageView = itemView.findViewById(R.id.order_image)
    }

    inner class PresetEditViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val resetBtn: Button = itemView.findViewById(R.id.preset_reset_btn)
        val saveBtn: Button = itemView.findViewById(R.id.preset_save_btn)
    }

    inner class PresetDefaultViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val uploadBtn: Button = itemView.findViewById(R.id.upload_btn)
    }
}
