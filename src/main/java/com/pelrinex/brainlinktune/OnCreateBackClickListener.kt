package com.pelrinex.brainlinktune

import android.view.View
import android.widget.Toast

import com.pelrinex.brainlinktune.model.UserController

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Back button of EditTagActivity: saves the selected tags of the six sections and the remark for
 * the training (selectTags), then closes the screen without waiting for the answer. Before the tag
 * list has loaded there is no selection to save, and the screen just closes.
 */
class OnCreateBackClickListener(private val activity: EditTagActivity) : View.OnClickListener {
    override fun onClick(view: View) {
        val tagList = activity.tagListModel?.tagList
        val token = UserController.globalUser()?.token
        if (tagList != null && token != null) {
            val ids = activity.selectedTagIds()
            // Same default trainId as requestTagList.
            val trainId = activity.intent.getIntExtra("trainId", 0).toString()
            NetworkManager.selectTag(
                ids.joinToString(","),
                activity.remarkEditText.text.toString(),
                trainId,
                token,
                object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        Toast.makeText(activity, e.message, Toast.LENGTH_SHORT).show()
                    }

                    override fun onResponse(call: Call, response: Response) {
                    }
                })
        }
        activity.finish()
    }
}
