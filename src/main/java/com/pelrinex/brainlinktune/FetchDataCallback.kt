/*
 * Handles the reply to a request for a page of the recent-training list. On failure it stops the
 * loading, refresh and load-more indicators and toasts the error message. On success it parses the
 * body with Gson into a RecentDetailModel. The first usable page builds the adapter, wires its
 * click handlers to open the detail or tag-editing screen for the tapped item, and attaches it to
 * the recycler view. Later pages are appended to the adapter's list.
 */
package com.pelrinex.brainlinktune

import android.content.Intent
import android.util.Log
import android.widget.Toast
import com.google.gson.Gson
import com.pelrinex.brainlinktune.adapter.MainRecyclerViewAdapter
import com.pelrinex.brainlinktune.model.RecentDetailModel
import com.pelrinex.brainlinktune.model.RecentListModel
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal class FetchDataCallback(private val fragment: MainFragment) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        fragment.loadingView.dismiss()
        fragment.refreshLayout.finishRefreshing()
        fragment.refreshLayout.finishLoadmore()
        Log.e("fail", e.message ?: "")
        Toast.makeText(fragment.requireActivity(), e.message, Toast.LENGTH_SHORT).show()
    }

    override fun onResponse(call: Call, response: Response) {
        fragment.loadingView.dismiss()
        val result = response.body
        if (result != null) {
            // string() reads the whole response body, which OkHttp lets a caller consume only
            // once.
            val model = Gson().fromJson(result.string(), RecentDetailModel::class.java)
            fragment.refreshLayout.finishRefreshing()
            fragment.refreshLayout.finishLoadmore()
            // Both the summary model and the page list are needed to build the adapter. Without
            // either, it returns once the refresh and load-more indicators are finished.
            if (fragment.recentModel == null || model.list == null) {
                return
            }
            // A null adapter means no page has been shown yet, so the adapter and its handlers are
            // created only on that first pass.
            if (fragment.adapter == null) {
                fragment.adapter = MainRecyclerViewAdapter(
                    fragment.recentModel!!,
                    model.list!!,
                    fragment.requireActivity()
                )
                fragment.adapter?.onViewClick = {
                    // Adapter positions are one ahead of list indices: position 1 opens the
                    // adapter's list[0], which holds every page loaded so far.
                    val item = fragment.adapter!!.list[it - 1]
                    val intent = Intent(fragment.requireActivity(), DetailWebActivity::class.java)
                    intent.putExtra("trainId", item.trainId)
                    intent.putExtra("type", item.type)
                    fragment.startActivity(intent)
                }
                // Uses the same position-to-index offset as the view click but passes only the
                // trainId.
                fragment.adapter?.onAddBtnClick = {
                    val item = fragment.adapter!!.list[it - 1]
                    val intent = Intent(fragment.requireActivity(), EditTagActivity::class.java)
                    intent.putExtra("trainId", item.trainId)
                    fragment.requireActivity().startActivity(intent)
                }
                fragment.recyclerView.adapter = fragment.adapter
                // Returns so the page just used to build the adapter is not appended again below,
                // which would list it twice.
                return
            }
            // Append the newly loaded page to the existing items
            val arr = ArrayList<RecentListModel>()
            // Old items come first and the new page follows: 10 existing plus 10 loaded gives 20.
            // The whole data set is then reported as changed.
            arr.addAll(fragment.adapter!!.list)
            arr.addAll(model.list!!)
            fragment.adapter!!.list = arr
            fragment.adapter!!.notifyDataSetChanged()
        }
    }
}
