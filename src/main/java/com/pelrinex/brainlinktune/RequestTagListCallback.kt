package com.pelrinex.brainlinktune

import android.widget.Toast

import com.google.gson.Gson
import com.pelrinex.brainlinktune.model.TagListModel

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * OkHttp callback of getTagList for one training. NetworkManager.TuneCallback already runs both
 * methods on the main thread. Section N of the answer (tagList[N]) fills flowLayoutN+1.
 */
class RequestTagListCallback(private val activity: EditTagActivity, private val trainId: String) :
    Callback {
    override fun onFailure(call: Call, e: IOException) {
        activity.loadingView.dismiss()
        Toast.makeText(activity, e.message, Toast.LENGTH_SHORT).show()
    }

    override fun onResponse(call: Call, response: Response) {
        activity.loadingView.dismiss()
        val model = Gson().fromJson(response.body!!.string(), TagListModel::class.java)
        // Tags that were selected when a tag was added or deleted stay selected in the reloaded
        // sections.
        model.tagList?.forEach { type ->
            type.list?.forEach { if (activity.selectIds.contains(it.id)) it.selected = 1 }
        }
        activity.tagListModel = model

        val flowLayouts = activity.flowLayouts
        for (index in flowLayouts.indices) {
            flowLayouts[index].adapter = activity.adapterWithArray(model.tagList!![index].list!!)
        }
        activity.remarkEditText.setText(model.remark)
    }
}
