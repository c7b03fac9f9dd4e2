/*
 * Shows a month calendar with the days that have records marked, plus a list of records for one
 * chosen day, both loaded from the network. onActivityCreated wires the views and listeners and
 * loads the current month. getMonthData marks the month's days with records, then calls getDayData
 * for the stored year, month and day, which fills the list. Month changes, calendar taps and
 * pull-to-refresh all update or read those three fields before a day is requested, and each
 * request shows the shared loading view and hides it in its callback.
 */
package com.pelrinex.brainlinktune

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.haibin.calendarview.CalendarView
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout
import com.lcodecore.tkrefreshlayout.header.progresslayout.ProgressLayout
import com.pelrinex.brainlinktune.adapter.DataRecyclerViewAdapter
import com.pelrinex.brainlinktune.custom.TuneLoadingView
import com.pelrinex.brainlinktune.model.DataModel
import com.pelrinex.brainlinktune.model.DataResponseModel
import com.pelrinex.brainlinktune.model.UserController

import java.io.IOException
import java.util.Calendar
import java.util.TimeZone

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import org.json.JSONArray
import org.json.JSONObject

class DataFragment : Fragment() {

    lateinit var calendarView: CalendarView
    lateinit var dateTextView: TextView
    lateinit var recyclerView: RecyclerView
    lateinit var refreshLayout: TwinklingRefreshLayout
    lateinit var loadingView: TuneLoadingView
    lateinit var recordImageView: ImageView

    /**
     * Read only once, to get the starting year, month and day.
     */
    var calendar = Calendar.getInstance()
    /**
     * Days that have records in the month currently shown; the select listener reacts only to days
     * in this list.
     */
    var eventDays = ArrayList<com.haibin.calendarview.Calendar>()
    var dataSource = ArrayList<DataModel>()
    /**
     * month is 1-based and day is the day whose records the list shows; getDayData chained from
     * getMonthData reads these fields rather than taking arguments.
     */
    var year = 0
    var month = 0
    var day = 0

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_data, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The cast assumes the host activity is MainActivity and throws if it is not.
        loadingView = (activity as MainActivity).loadingView
        calendarView = requireActivity().findViewById(R.id.calendarView)
        recyclerView = requireActivity().findViewById(R.id.recycler)
        dateTextView = requireActivity().findViewById(R.id.date_text)
        refreshLayout = requireActivity().findViewById(R.id.refresh_data)
        recordImageView = requireActivity().findViewById(R.id.record_image)
        refreshLayout.setHeaderView(ProgressLayout(requireActivity()))

        recyclerView.layoutManager = LinearLayoutManager(requireActivity())

        year = calendar.get(Calendar.YEAR)
        // Calendar.MONTH is zero-based, so March (2) becomes 3, which matches the 1-based month
        // the calendar view reports and the format of the query string.
        month = calendar.get(Calendar.MONTH) + 1
        day = calendar.get(Calendar.DAY_OF_MONTH)
        dateTextView.text = "${year}.${month}"

        // The first load runs for today's month and day.
        getMonthData(year, month)

        requireActivity().findViewById<ImageButton>(R.id.next_btn).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                calendarView.scrollToNext()
            }
        })
        requireActivity().findViewById<ImageButton>(R.id.pre_btn).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                calendarView.scrollToPre()
            }
        })
        calendarView.setOnMonthChangeListener(object : CalendarView.OnMonthChangeListener{
            override fun onMonthChange(year: Int, month: Int) {
                dateTextView.text = "$year.$month"
                this@DataFragment.year = year
                this@DataFragment.month = month
                // Returning to the current month selects today again; any other month defaults to
                // day 1, which is the day the chained getDayData will request.
                if (year == calendarView.curYear && month == calendarView.curMonth) {
                    day = calendarView.curDay
                } else {
                    day = 1
                }
                getMonthData(year, month)
            }
        })
        calendarView.setOnCalendarSelectListener(object : CalendarView.OnCalendarSelectListener {
            override fun onCalendarOutOfRange(calendar: com.haibin.calendarview.Calendar?) {

            }

            override fun onCalendarSelect(calendar: com.haibin.calendarview.Calendar?, isClick: Boolean) {
                // A match is found by comparing toString values, the same key used for the scheme
                // map. Tapping a day with no records changes nothing, and the list keeps the
                // previous day.
                eventDays.forEach {
                    if (calendar.toString() == it.toString()) {
                        year = it.year
                        month = it.month
                        day = it.day

                        getDayData(it.year, it.month, it.day)
                    }
                }
            }
        })

        refreshLayout.setOnRefreshListener(object : RefreshListenerAdapter() {
            override fun onRefresh(refreshLayout: TwinklingRefreshLayout) {
                // Refresh reloads only the current day's list, not the month's markers.
                getDayData(year, month, day)
            }
        })
    }


    fun getMonthData(year: Int, month: Int) {

        loadingView.show()

        // A new list replaces the old one, so markers from the previous month are not kept.
        eventDays = ArrayList()

        val timeZone = TimeZone.getDefault().getID()
        // The month is not zero-padded, so month 3 gives a string ending "-3-1".
        val queryDate = "${year}-$month-1"
        // The !! throws if there is no global user or the user has no token.
        val token = UserController.globalUser()?.token!!

        NetworkManager.fetchMonthData(timeZone, queryDate, token, object : okhttp3.Callback{
            override fun onFailure(call: Call, e: IOException) {
                loadingView.dismiss()
                Toast.makeText(requireActivity(), e.message, Toast.LENGTH_SHORT).show()
            }

            override fun onResponse(call: Call, response: Response) {
                loadingView.dismiss()

                val responseBodyString = response.body!!.string()

                val json = JSONObject(responseBodyString)
                // With a non-zero code nothing is marked and no day data is requested; only the
                // loading view is dismissed.
                if (json.get("code") == 0) {
                    val daysArray = json.get("days") as JSONArray
                    if (daysArray.length() > 0) {
                        recordImageView.visibility = View.GONE

                        // Each entry is a day number within the requested month, so the year and
                        // month come from the arguments, not from the response.
                        for (i in 0..daysArray.length() - 1) {
                            val day = daysArray.getInt(i)

                            val c = com.haibin.calendarview.Calendar()
                            c.year = year
                            c.month = month
                            c.day = day
                            eventDays.add(c)
                        }
                    } else {
                        recordImageView.visibility = View.VISIBLE
                    }

                    // Keyed by toString so the marked days line up with the comparison in
                    // onCalendarSelect.
                    val map = HashMap<String, com.haibin.calendarview.Calendar>()
                    eventDays.forEach {
                        map[it.toString()] = it
                    }
                    calendarView.setSchemeDate(map)

                    // Uses the fragment's fields, so after a month change this loads today or day
                    // 1 of that month, whichever onMonthChange chose.
                    getDayData(this@DataFragment.year, this@DataFragment.month, this@DataFragment.day)
                }
            }
        })

    }

    fun getDayData(year: Int, month: Int, day: Int) {
        loadingView.show()

        val timeZone = TimeZone.getDefault().getID()
        val queryDate = "${year}-$month-$day"
        // Only the first page is requested.
        val pageNumber = "1"
        val token = UserController.globalUser()?.token!!

        NetworkManager.fetchDayDate(timeZone, queryDate, pageNumber, token, object : okhttp3.Callback{
            override fun onFailure(call: Call, e: IOException) {
                loadingView.dismiss()
                refreshLayout.finishRefreshing()
                Toast.makeText(requireActivity(), e.message, Toast.LENGTH_SHORT).show()
            }

            override fun onResponse(call: Call, response: Response) {
                loadingView.dismiss()
                // Both calls are needed here and in onFailure, because this method is reached from
                // pull-to-refresh as well as from normal loads.
                refreshLayout.finishRefreshing()

                val responseBodyString = response.body!!.string()
                val model = Gson().fromJson<DataResponseModel>(responseBodyString, DataResponseModel::class.java)

                // Cleared in place because the adapter holds this same list, and the click handler
                // indexes into it.
                dataSource.clear()

                // Null entries are dropped before counting; model.list!! throws if the response
                // has no list. An empty result clears the adapter so no rows from the previous day
                // remain.
                if (model.list!!.filterNotNull().size <= 0) {
                    recyclerView.adapter = null
                } else {
                    dataSource.addAll(model.list!!.filterNotNull())
                    val recyclerViewAdapter = DataRecyclerViewAdapter(dataSource, requireActivity())
                    // The click position indexes dataSource, and the trainId and type of that row
                    // are passed to the detail screen.
                    recyclerViewAdapter.onViewClick = {
                        val model = dataSource.get(it)
                        val intent = Intent(requireActivity(), DetailWebActivity::class.java)
                        intent.putExtra("trainId", model.trainId)
                        intent.putExtra("type", model.type)
                        startActivity(intent)
                    }
                    recyclerView.adapter = recyclerViewAdapter
                }
            }
        })
    }
}
