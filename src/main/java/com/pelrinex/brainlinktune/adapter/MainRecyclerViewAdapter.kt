/*
 * Fills a RecyclerView list of recent sessions. Row 0 is a title row, and each later row shows one
 * entry of list, found by subtracting one from the adapter position. getItemViewType picks the row
 * kind from the position, onCreateViewHolder inflates the matching layout and holder, and
 * onBindViewHolder fills that holder from list or, for header rows, from recentModel. Detail rows
 * show a session's type, its time range, its average focus and relax scores with level words and
 * proportional bars, and its tags. Taps are passed to the onViewClick and onAddBtnClick callbacks,
 * which the owner sets after construction.
 */
package com.pelrinex.brainlinktune.adapter

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelrinex.brainlinktune.R
import com.pelrinex.brainlinktune.model.RecentListModel
import com.pelrinex.brainlinktune.model.RecentModel
import com.zhy.view.flowlayout.FlowLayout
import com.zhy.view.flowlayout.TagAdapter
import com.zhy.view.flowlayout.TagFlowLayout
import java.util.Calendar

/**
 * context must be an Activity, because the tag views are inflated through a cast to Activity when
 * detail rows are bound.
 */
class MainRecyclerViewAdapter(private val recentModel: RecentModel, var list: ArrayList<RecentListModel>, private var context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * The choice uses only the position, so exactly one row, position 0, is a title and every
     * other position is a detail row.
     */
    override fun getItemViewType(position: Int): Int {
        return when(position){
            0 -> {
                TYPE_TITLE
            }
            else ->  {
                TYPE_DETAIL
            }
        }
    }

    /**
     * Each view type value gets its own layout and holder class, and onBindViewHolder casts the
     * holder back to the class chosen here.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if(viewType == TYPE_TITLE) {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.recycler_main_title, parent, false)
            return TitleViewHolder(v)
        } else if(viewType == TYPE_HEADER) {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.recycler_main_header, parent, false)
            return HeaderViewHolder(v)
        } else {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.recycler_main_detail, parent, false)
            return DetailViewHolder(v)
        }
    }

    /**
     * The type is worked out again from the position, not from the holder, so it must stay in step
     * with getItemViewType.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val type = getItemViewType(position)
        if(type == TYPE_TITLE) {
            val titleViewHolder = holder as TitleViewHolder
            titleViewHolder.titleTextView.text = context.resources.getString(R.string.syncdetail)
            // The shared title layout has a button that this list hides.
            titleViewHolder.titleBtn.visibility = View.GONE
        } else if(type == TYPE_HEADER) {
            val headerHolder = holder as HeaderViewHolder
            // times is shown in the largest fitting unit: for example 45 gives "45" seconds, 150
            // gives "2" minutes through integer division, and 5400 gives "1.5" hours.
            val times = recentModel.times
            if(times != null) {
                if (times < 60) {
                    headerHolder.timeTextView.text = times.toString()
                    headerHolder.timeUnitTextView.text = context.resources.getString(R.string.second)
                } else if (times >= 60 && times < 3600) {
                    headerHolder.timeTextView.text = String.format("%d", times / 60)
                    headerHolder.timeUnitTextView.text = context.resources.getString(R.string.minute)
                } else if (times >= 3600) {
                    headerHolder.timeTextView.text = String.format("%.1f", times.toFloat() / 3600.0f)
                    headerHolder.timeUnitTextView.text = context.resources.getString(R.string.hour)
                }
            }
            // The count is written even when times is null, in which case the time text is left as
            // it was.
            headerHolder.countTextView.text = recentModel.num.toString()
        } else if(type == TYPE_DETAIL) {
            val detailHolder = holder as DetailViewHolder

            // The position passed to the callback is the adapter position, so a receiver must
            // subtract one to index list.
            holder.itemView.setOnClickListener {
                if (onViewClick != null) {
                    onViewClick!!(position)
                }
            }

            detailHolder.addTagBtn.setOnClickListener {
                if (onAddBtnClick != null) {
                    onAddBtnClick!!(position)
                }
            }

            // Row 0 is the title, so detail rows are shifted by one
            val model = list[position - 1];
            // The tag adapter is rebuilt on each bind from the model's tags and is bound to this
            // row's flow layout.
            val tagAdapter = object: TagAdapter<String?>(model.tags) {
                override fun getView(parent: FlowLayout, position: Int, t: String?): View {
                    val view: View = (context as Activity).getLayoutInflater().inflate(R.layout.main_view_tag, parent, false)
                    // Tags longer than three characters are shortened to their first character, an
                    // ellipsis and one later character, so that each tag chip stays short.
                    if (t!!.length > 3) {
                        var tag: String = ""
                        tag += t!!.subSequence(0, 1);
                        tag += "...";
                        tag += t!!.subSequence(t.length - 2, t.length - 1);
                        view.findViewById<TextView>(R.id.tag_textView).setText(tag)
                    } else {
                        view.findViewById<TextView>(R.id.tag_textView).setText(t);
                    }

                    return view
                }
            }
            detailHolder.flowLayout.setAdapter(tagAdapter)

            // The measured width is zero until the row has been laid out, so the bars are sized in
            // a layout callback rather than during binding.
            var listener = object : android.view.ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    val width = detailHolder.attentionLayout.getMeasuredWidth();
                    if(model.averageFocus != null && model.averageRelax != null) {
                        // The listener removes itself only once both averages are present, so that
                        // the bars are resized only once.
                        detailHolder.attentionLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        // Scores are treated as percentages of the attention layout's width; for
                        // example, a focus of 40 on a 300 px layout gives a 120 px bar.
                        val attentionWidth = (model.averageFocus!!.toFloat() / 100.0f) * width.toFloat();
                        var params = detailHolder.attentionSlider.getLayoutParams();
                        params.width = attentionWidth.toInt();
                        detailHolder.attentionSlider.setLayoutParams(params);

                        // The relax bar is also scaled by the attention layout's width, so both
                        // bars share one full length.
                        val meditationWidth = (model.averageRelax!!.toFloat() / 100.0f) * width.toFloat();
                        params = detailHolder.meditationSlider.getLayoutParams();
                        params.width = meditationWidth.toInt();
                        detailHolder.meditationSlider.setLayoutParams(params);
                    }
                }
            }
            detailHolder.attentionLayout.getViewTreeObserver().addOnGlobalLayoutListener(listener);

            val now = Calendar.getInstance();
            if (model.startTime != null && model.endTime != null) {
                var from: Calendar = Calendar.getInstance()
                // startTime and endTime are in seconds and are turned into milliseconds for
                // Calendar.
                from.timeInMillis = model.startTime!! * 1000
                var to: Calendar = Calendar.getInstance()
                to.timeInMillis = model.endTime!! * 1000
                // Sessions that start today or yesterday show a day word, a morning or afternoon
                // word and a 12-hour range; any other date gets a full year-month-day label with
                // 24-hour times.
                if (from.get(Calendar.YEAR) == now.get(Calendar.YEAR) && from.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)) {
                    var today = context.resources.getString(R.string.today)
                    today += if(from.get(Calendar.HOUR_OF_DAY) >= 12) context.resources.getString(R.string.afternoon) else context.resources.getString(R.string.morning)
                    // Hours after 12 drop by 12, so a session from 14:05 to 15:30 today is shown
                    // as the today word plus the afternoon word plus "02:05-03:30".
                    val fromHour = if(from.get(Calendar.HOUR_OF_DAY) > 12) from.get(Calendar.HOUR_OF_DAY) - 12 else from.get(Calendar.HOUR_OF_DAY)
                    val toHour = if(to.get(Calendar.HOUR_OF_DAY) > 12) to.get(Calendar.HOUR_OF_DAY) - 12 else to.get(Calendar.HOUR_OF_DAY)
                    today += String.format("%02d:%02d-%02d:%02d", fromHour, from.get(Calendar.MINUTE), toHour, to.get(Calendar.MINUTE))
                    detailHolder.typeDateTextView.text = today;
                } else if (from.get(Calendar.YEAR) == now.get(Calendar.YEAR) && now.get(Calendar.DAY_OF_YEAR) - from.get(Calendar.DAY_OF_YEAR) == 1) {
                    var yesterday = context.resources.getString(R.string.yesterday)
                    yesterday += if(from.get(Calendar.HOUR_OF_DAY) >= 12) context.resources.getString(R.string.afternoon) else context.resources.getString(R.string.morning)
                    val fromHour = if(from.get(Calendar.HOUR_OF_DAY) > 12) from.get(Calendar.HOUR_OF_DAY) - 12 else from.get(Calendar.HOUR_OF_DAY)
                    val toHour = if(to.get(Calendar.HOUR_OF_DAY) > 12) to.get(Calendar.HOUR_OF_DAY) - 12 else to.get(Calendar.HOUR_OF_DAY)
                    yesterday += String.format("%02d:%02d-%02d:%02d", fromHour, from.get(Calendar.MINUTE), toHour, to.get(Calendar.MINUTE))
                    detailHolder.typeDateTextView.text = yesterday;
                } else {
                    // Calendar months start at 0, hence the added one.
                    detailHolder.typeDateTextView.text = String.format("%04d-%02d-%02d %02d:%02d-%02d:%02d", from.get(Calendar.YEAR), from.get(Calendar.MONTH) + 1, from.get(Calendar.DAY_OF_MONTH), from.get(Calendar.HOUR_OF_DAY), from.get(Calendar.MINUTE), to.get(Calendar.HOUR_OF_DAY), to.get(Calendar.MINUTE))
                }
            }


            // Each session type code from 1 to 4 has its own icon and name; any other code leaves
            // the row's previous icon and text in place.
            when(model.type) {
                1 -> {
                    detailHolder.typeImageView.setImageResource(R.mipmap.fanqiezhong2)
                    detailHolder.typeTextView.text = context.resources.getString(R.string.tomato)
                }
                2 -> {
                    detailHolder.typeImageView.setImageResource(R.mipmap.jingmo2)
                    detailHolder.typeTextView.text = context.resources.getString(R.string.silence)
                }
                3 -> {
                    detailHolder.typeImageView.setImageResource(R.mipmap.zoushen1)
                    detailHolder.typeTextView.text = context.resources.getString(R.string.distraction)
                }
                4 -> {
                    detailHolder.typeImageView.setImageResource(R.mipmap.mingxiang2)
                    detailHolder.typeTextView.text = context.resources.getString(R.string.meditation)
                }
            }
            // Scores of 50 or less are labelled ordinary, 51 to 70 good and 71 to 100 excellent;
            // for example, 70 is good and 71 is excellent.
            model.averageFocus?.apply {
                detailHolder.attentionTextView.text = this.toString()
                var text: String = context.resources.getString(R.string.ordinary);
                if(50 < this && 70 >= this) {
                    text = context.resources.getString(R.string.good);
                } else if(70 < this && 100 >= this) {
                    text = context.resources.getString(R.string.excellent);
                }
                detailHolder.attentionLevelTextView.text = text
            }

            // The relax score uses the same thresholds as focus.
            model.averageRelax?.apply {
                detailHolder.meditationTextView.text = this.toString();
                var text: String = context.resources.getString(R.string.ordinary);
                if(50 < this && 70 >= this) {
                    text = context.resources.getString(R.string.good);
                } else if(70 < this && 100 >= this) {
                    text = context.resources.getString(R.string.excellent);
                }
                detailHolder.meditationLevelTextView.text = text
            }
        }
    }

    /**
     * An empty list shows nothing at all, not a lone title row; otherwise one extra row is counted
     * for the title.
     */
    override fun getItemCount(): Int {
        if (list.size == 0) {
            return 0
        }
        return list.size + 1
    }

    /**
     * Both callbacks are optional, and while they are null, taps do nothing.
     */
    var onViewClick: ((position: Int) -> Unit)? = null
    var onAddBtnClick: ((position: Int) -> Unit)? = null

    companion object {
        /**
         * These values are the view type codes shared by getItemViewType, onCreateViewHolder and
         * onBindViewHolder.
         */
        val TYPE_TITLE = 0
        val TYPE_HEADER = 1
        val TYPE_DETAIL = 2
    }

    /**
     * This holder's views are looked up once when the holder is created and are reused on every
     * bind.
     */
    inner class TitleViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val titleTextView: TextView = itemView.findViewById(R.id.title_text)
        val titleBtn: ImageButton = itemView.findViewById(R.id.title_btn)
    }

    inner class HeaderViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val timeTextView: TextView = itemView.findViewById(R.id.minute_text)
        val timeUnitTextView: TextView = itemView.findViewById(R.id.time_unit_text)
        val countTextView: TextView = itemView.findViewById(R.id.count_text)
        /**
         * countUnitTextView is found here but is not written by onBindViewHolder.
         */
        val countUnitTextView: TextView = itemView.findViewById(R.id.count_unit_text)
    }

    inner class DetailViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val typeImageView = itemView.findViewById<ImageView>(R.id.type_image)
        val typeTextView = itemView.findViewById<TextView>(R.id.type_text)
        val typeDateTextView = itemView.findViewById<TextView>(R.id.type_date)

        val attentionSlider: View = itemView.findViewById(R.id.attention_slider)
        /**
         * attentionLayout serves as the full-width track whose measured width scales both score
         * bars.
         */
        val attentionLayout: LinearLayout = itemView.findViewById(R.id.attention_layout)
        val meditationSlider: View = itemView.findViewById(R.id.meditation_slider)
        val meditationLayout: LinearLayout = itemView.findViewById(R.id.meditation_layout)
        val attentionTextView: TextView = itemView.findViewById(R.id.attention_text)
        val meditationTextView: TextView = itemView.findViewById(R.id.meditation_text)
        val attentionLevelTextView: TextView = itemView.findViewById(R.id.level_text)
        val meditationLevelTextView: TextView = itemView.findViewById(R.id.level1_text)

        val addTagBtn: ImageButton = itemView.findViewById(R.id.add_tag_btn)
        val flowLayout = itemView.findViewById<TagFlowLayout>(R.id.flow_layout);
    }
}
