/*
 * Inflates a search field, a result list and two buttons. The search button sends the field's text
 * to searchSingerTag with the user's token and shows the answer's singers in the list. Cancel and
 * a singer's add button both call back into the hosting EditTagActivity, which removes this
 * fragment.
 */
package com.pelrinex.brainlinktune

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.pelrinex.brainlinktune.adapter.SingerRecyclerViewAdapter
import com.pelrinex.brainlinktune.model.SingerModel
import com.pelrinex.brainlinktune.model.UserController

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Singer search of EditTagActivity (section "2003"), shown in its search_fragment_container.
 * A found singer's add button adds it as a tag and closes the search.
 */
class SearchFragment : Fragment() {
    /**
     * Both views are set in onCreateView and reused by every search answer.
     */
    lateinit var searchEditText: EditText
    lateinit var recyclerView: RecyclerView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_search, container, false)
        searchEditText = view.findViewById(R.id.search_edit_text)
        recyclerView = view.findViewById(R.id.singer_recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(requireActivity())

        view.findViewById<Button>(R.id.search_btn).setOnClickListener {
            // The text goes as typed, empty included; nothing here trims or checks it.
            search(searchEditText.text.toString())
        }
        view.findViewById<Button>(R.id.search_cancel_btn).setOnClickListener {
            (requireActivity() as EditTagActivity).removeSearchFragment()
        }
        return view
    }

    /**
     * Without a logged-in token, nothing is sent and nothing is shown.
     */
    fun search(name: String) {
        // Taken while attached, so a late answer after the search closed still has its activity.
        val activity = requireActivity() as EditTagActivity
        UserController.globalUser()?.token?.let { token ->
            NetworkManager.searchSingerTag(name, token, object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    Toast.makeText(activity, e.message, Toast.LENGTH_SHORT).show()
                }

                override fun onResponse(call: Call, response: Response) {
                    // A null list in the answer gives an empty adapter rather than keeping the old
                    // rows.
                    val model = Gson().fromJson(response.body!!.string(), SingerModel::class.java)
                    val adapter = SingerRecyclerViewAdapter(model.list ?: ArrayList())
                    adapter.onAddSingerClick = { singerName ->
                        activity.addSinger(singerName)
                        activity.removeSearchFragment()
                    }
                    // Each answer replaces the adapter, so the list shows only the latest search.
                    recyclerView.adapter = adapter
                }
            })
        }
    }
}
