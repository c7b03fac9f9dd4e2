/*
 * Fills a RecyclerView with one row per DataModel. Each row gets an icon, a title, an accent
 * colour, a label and a headline number, all picked by the model's type code (1 to 4), followed by
 * the session's start and end clock times. The adapter reads modelList by position and keeps the
 * list it was given, so the caller's list is the one displayed. onCreateViewHolder inflates a row,
 * DataViewHolder finds its child views once, and onBindViewHolder only writes into them. Row taps
 * are forwarded through onViewClick.
 */
package com.pelrinex.brainlinktune.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelrinex.brainlinktune.R
import com.pelrinex.brainlinktune.model.DataModel
import java.util.Calendar

class DataRecyclerViewAdapter(
    private val modelList: ArrayList<DataModel>,
    private val context: Context
) : RecyclerView.Adapter<DataRecyclerViewAdapter.DataViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DataViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.recycler_item_data, parent, false)
        return DataViewHolder(view)
    }

    override fun onBindViewHolder(holder: DataViewHolder, position: Int) {
        val model = modelList[position]

        // Type codes outside 1 to 4 match no branch, so the icon, title, colour, label and number
        // are not set for that bind; only the time range below is written.
        when (model.type) {
            1 -> {
                holder.typeImageView.setImageResource(R.mipmap.fanqiezhong2)
                holder.typeTextView.text = context.resources.getString(R.string.tomato)
                holder.bestTextView.setTextColor(Color.parseColor("#e79995"))
                holder.dataTypeTextView.text = context.resources.getString(R.string.highFocus)
                (model.flowTimes ?: 0).let {
                    // flowTimes is read as seconds, and null counts as 0. Values up to 60 show as
                    // whole seconds, 61 to 3599 as minutes with one decimal, and 3600 and up as
                    // hours. For example, 90 shows "1.5" with the minute unit, and 5400 shows
                    // "1.5" with the hour unit.
                    when (it) {
                        in Int.MIN_VALUE..60 -> {
                            holder.dataUnitTextView.text = context.resources.getString(R.string.second)
                            holder.bestTextView.text = it.toString()
                        }
                        in 61..3599 -> {
                            holder.dataUnitTextView.text = context.resources.getString(R.string.min)
                            // String.format uses the device's default locale, so the decimal mark
                            // may be a comma.
                            holder.bestTextView.text = String.format("%.1f", (it.toDouble() / 60))
                        }
                        in 3600..Int.MAX_VALUE -> {
                            holder.dataUnitTextView.text = context.resources.getString(R.string.h)
                            holder.bestTextView.text = String.format("%.1f", (it.toDouble() / 3600))
                        }
                    }
                }
            }
            2 -> {
                holder.typeImageView.setImageResource(R.mipmap.jingmo2)
                holder.typeTextView.text = context.resources.getString(R.string.silence)
                holder.bestTextView.setTextColor(Color.parseColor("#c8dc94"))
                // Silence shows the raw seconds at any size, with no minute or hour scaling.
                holder.bestTextView.text = (model.flowTimes?:0).toString()
                holder.dataTypeTextView.text = context.resources.getString(R.string.peek)
                holder.dataUnitTextView.text = context.resources.getString(R.string.second)
            }
            3 -> {
                holder.typeImageView.setImageResource(R.mipmap.zoushen1)
                holder.typeTextView.text = context.resources.getString(R.string.distraction)
                holder.bestTextView.setTextColor(Color.parseColor("#dc90ef"))
                holder.dataTypeTextView.text = context.resources.getString(R.string.distractioncount)
                holder.dataUnitTextView.text = context.resources.getString(R.string.timecount)
                // Session length in minutes; the shown value is distractions per minute
                val duringTime = (model.endTime!! - model.startTime!!) / 60.0
                // Example: 6 distractions over 1200 seconds gives duringTime 20.0 and shows "0.3".
                // If any of the three values is null, !! throws. If start equals end, the double
                // division shows Infinity or NaN instead of throwing.
                holder.bestTextView.text =
                    String.format("%.1f", (model.flowTimes!!.toDouble() / duringTime))
            }
            4 -> {
                holder.typeImageView.setImageResource(R.mipmap.mingxiang2)
                holder.typeTextView.text = context.resources.getString(R.string.meditation)
                holder.bestTextView.setTextColor(Color.parseColor("#94cdfd"))
                holder.dataTypeTextView.text = context.resources.getString(R.string.deeprelax)
                (model.flowTimes ?: 0).let {
                    // Uses the same seconds, minutes and hours scale as type 1.
                    when (it) {
                        in Int.MIN_VALUE..60 -> {
                            holder.dataUnitTextView.text = context.resources.getString(R.string.second)
                            holder.bestTextView.text = it.toString()
                        }
                        in 61..3599 -> {
                            holder.dataUnitTextView.text = context.resources.getString(R.string.min)
                            holder.bestTextView.text = String.format("%.1f", (it.toDouble() / 60))
                        }
                        in 3600..Int.MAX_VALUE -> {
                            holder.dataUnitTextView.text = context.resources.getString(R.string.h)
                            holder.bestTextView.text = String.format("%.1f", (it.toDouble() / 3600))
                        }
                    }
                }
            }

        }
        // Start and end times are stored in seconds
        val cal: Calendar = Calendar.getInstance()
        // The time is converted to milliseconds for Calendar, which reads the hour and minute in
        // the device's default time zone.
        cal.timeInMillis = model.startTime!! * 1000
        val startTime =
            String.format("%02d:%02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE))
        cal.timeInMillis = model.endTime!! * 1000
        val endTime =
            String.format("-%02d:%02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE))
        // The dash belongs to the end pattern, so the result reads like "09:05-09:35".
        val typeDuration = startTime + endTime
        holder.typeDurationTextView.text = typeDuration
        // The lambda keeps the position this row had when it was bound, not one looked up at tap
        // time.
        holder.itemView.setOnClickListener { onViewClick?.invoke(position) }
    }

    override fun getItemCount(): Int {
        return modelList.size
    }

    /**
     * Caches the row's child views at creation so that each bind skips findViewById.
     */
    class DataViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val typeImageView: ImageView = itemView.findViewById(R.id.type_image)
        val typeTextView: TextView = itemView.findViewById(R.id.type_title)
        val dataTypeTextView: TextView = itemView.findViewById(R.id.data_type_text)
        val typeDurationTextView: TextView = itemView.findViewById(R.id.type_duration)
        val bestTextView: TextView = itemView.findViewById(R.id.best_time)
        val dataUnitTextView: TextView = itemView.findViewById(R.id.data_unit_text)
    }

    /**
     * Set by the owner of the list. While it is null, tapping a row does nothing.
     */
    var onViewClick: ((position:Int) -> Unit)?=null
}
