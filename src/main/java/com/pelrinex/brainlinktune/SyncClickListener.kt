/*
 * Starts a device sync on click, but only while the connection manager reports CONNECTED,
 * UPLOADDONE or NODATA. It first stamps the current time as the last sync date, storing it in
 * SnappyDB under "lastDate" and showing it with a label prefix; a SnappyDB error clears the label
 * instead. If checkAuthenticate returns false it syncs with the global user's id. Otherwise it
 * asks whether to bind the device to that user, and either answer leads to a sync without
 * arguments.
 */
package com.pelrinex.brainlinktune

import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.pelrinex.brainlinktune.manager.ConnectState
import com.pelrinex.brainlinktune.model.UserController
import com.snappydb.DBFactory
import com.snappydb.SnappydbException
import java.util.Calendar

internal class SyncClickListener(private val fragment: MainFragment) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Any other state, including a null LiveData value, leaves the click ignored.
        if (!(fragment.connectManager.liveData.value == ConnectState.CONNECTED || fragment.connectManager.liveData.value == ConnectState.UPLOADDONE || fragment.connectManager.liveData.value == ConnectState.NODATA)) {
            return
        }
        val db = DBFactory.open(fragment.requireActivity())
        try {
            val date = Calendar.getInstance()
            date.timeInMillis = System.currentTimeMillis()
            val lastDate =
                fragment.resources.getString(R.string.lastsync) + String.format(
                    "%04d-%02d-%02d %02d:%02d",
                    date.get(Calendar.YEAR),
                    date.get(Calendar.MONTH) + 1,
                    date.get(Calendar.DAY_OF_MONTH),
                    date.get(Calendar.HOUR_OF_DAY),
                    date.get(Calendar.MINUTE)
                )
            // The stored value is the same timestamp without the label prefix.
            db.put(
                "lastDate",
                String.format(
                    "%04d-%02d-%02d %02d:%02d",
                    date.get(Calendar.YEAR),
                    date.get(Calendar.MONTH) + 1,
                    date.get(Calendar.DAY_OF_MONTH),
                    date.get(Calendar.HOUR_OF_DAY),
                    date.get(Calendar.MINUTE)
                )
            )
            fragment.lastDateTextView.text = lastDate
        } catch (e: SnappydbException) {
            fragment.lastDateTextView.text = ""
        }
        // Closed on both the success path and the SnappydbException path, before any sync starts.
        db.close()
        // When no global user or user id exists, this branch neither syncs nor shows a dialog.
        if (!fragment.connectManager.checkAuthenticate()) {
            UserController.globalUser()?.userId?.let { fragment.connectManager.sync(it) }
            return
        }
        // Device is not yet bound: offer to bind it to the current user before syncing
        MaterialDialog(fragment.requireActivity()).show {
            title(text = fragment.resources.getString(R.string.bind))
            cancelOnTouchOutside(false)
            message(
                text = fragment.resources.getString(R.string.bindbody)
            )
            positiveButton(
                text = fragment.resources.getString(R.string.bindyes)
            ) {
                // Without a global user id, pressing bind does nothing further, not even a sync.
                UserController.globalUser()?.userId?.let {
                    // The success dialog is shown from bindUserId's callback, and the sync starts
                    // only when its button is pressed.
                    fragment.connectManager.bindUserId(it) {
                        MaterialDialog(fragment.requireActivity()).show {
                            title(
                                text = fragment.resources.getString(R.string.bindsuccess)
                            )
                            message(
                                text = fragment.resources.getString(R.string.bindsuccessbody)
                            )
                            cancelOnTouchOutside(false)
                            negativeButton(
                                text = fragment.resources.getString(R.string.iknow)
                            ) {
                                fragment.connectManager.sync()
                            }
                        }
                    }
                }
            }
            // Declining to bind still syncs, but through the no-argument sync rather than with the
            // user id.
            negativeButton(
                text = fragment.resources.getString(R.string.ignore)
            ) {
                fragment.connectManager.sync()
            }
        }
    }
}
