/*
 * Shows a list of singer names, one row per name. Each row has a button that passes that row's
 * name to onAddSingerClick. The list is fixed at construction and only read, and the callback is
 * looked up at click time, so it can be assigned after rows are bound.
 */
package com.pelrinex.brainlinktune.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.pelrinex.brainlinktune.R

class SingerRecyclerViewAdapter(private var singerList: ArrayList<String>) :
    RecyclerView.Adapter<SingerRecyclerViewAdapter.SingerViewHolder>() {

    var onAddSingerClick: ((singerName: String) -> Unit)? = null

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): SingerViewHolder {
        return SingerViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.recycler_singer, parent, false)
        )
    }


    override fun onBindViewHolder(
        holder: SingerViewHolder,
        position: Int
    ) {
        val singerName = singerList[position]
        holder.singerTextView.text = singerName
        // The name is captured when the row is bound, so a click reports the name the row is
        // currently showing.
        holder.addSingerBtn.setOnClickListener {
            onAddSingerClick?.invoke(singerName)
        }
    }

    override fun getItemCount(): Int {
        return singerList.size
    }

    class SingerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val singerTextView: TextView = itemView.findViewById(R.id.singer_text)
        val addSingerBtn: ImageButton = itemView.findViewById(R.id.add_singer_btn)
    }
}
