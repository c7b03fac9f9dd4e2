/*
 * Settings screen whose rows open device pages or start device actions, but only while the
 * connection state is usable. Each row reads connectManager.liveData.value at the moment of the
 * tap, so it acts on the current state rather than observing changes. When the state is not
 * usable, the row shows the same connecttune toast. The reset row can add the bound user's name to
 * its warning, fetched over the network. Reset and bind both go through confirmation dialogs
 * before calling ConnectManager. Logout clears the user, sends two local broadcasts and closes the
 * screen.
 */
package com.pelrinex.brainlinktune

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.TextAppearanceSpan
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Toast

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.afollestad.materialdialogs.MaterialDialog
import com.google.gson.Gson
import com.pelrinex.brainlinktune.manager.ConnectManager
import com.pelrinex.brainlinktune.manager.ConnectState
import com.pelrinex.brainlinktune.model.UserController

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import java.io.IOException

class SettingActivity : TuneBaseActivity() {

    /**
     * Shared connection object used by every click handler and by reset(); its liveData value,
     * hardUserId and otherSetString are read at tap time.
     */
    val connectManager = ConnectManager.getInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        findViewById<LinearLayout>(R.id.preset_layout).setOnClickListener {
            // Gate used by most rows: DISCONNECTED, CONNECTFAILED, OFF and READY are rejected. Any
            // other state passes, and so does a null liveData value, because null differs from
            // each constant.
            if (connectManager.liveData.value != ConnectState.DISCONNECTED
                && connectManager.liveData.value != ConnectState.CONNECTFAILED && connectManager.liveData.value != ConnectState.OFF
                && connectManager.liveData.value != ConnectState.READY
            ) {
                startActivity(Intent(this@SettingActivity, PresetActivity::class.java))
            } else {
                Toast.makeText(
                    this@SettingActivity,
                    resources.getString(R.string.connecttune),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        // Same four-state gate as the preset row, leading to the upgrade screen instead.
        findViewById<LinearLayout>(R.id.upgrade_layout).setOnClickListener {
            if (connectManager.liveData.value != ConnectState.DISCONNECTED
                && connectManager.liveData.value != ConnectState.CONNECTFAILED && connectManager.liveData.value != ConnectState.OFF
                && connectManager.liveData.value != ConnectState.READY
            ) {
                startActivity(Intent(this@SettingActivity, UpgradeActivity::class.java))
            } else {
                Toast.makeText(
                    this@SettingActivity,
                    resources.getString(R.string.connecttune),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        findViewById<LinearLayout>(R.id.reset_layout).setOnClickListener {
            // Reset needs a connected device and a logged-in user; the warning text depends on
            // whether a device user id is known.
            if (connectManager.liveData.value != ConnectState.DISCONNECTED
                && connectManager.liveData.value != ConnectState.CONNECTFAILED && connectManager.liveData.value != ConnectState.OFF
                && connectManager.liveData.value != ConnectState.READY
            ) {
                val userInfo = UserController.globalUser()
                val token = userInfo?.token

                // With no token the tap does nothing at all: no dialog and no toast.
                if (token != null) {
                    // A hardUserId of 0 is treated as "no bound user", so the name lookup is
                    // skipped and the plain reset body is shown.
                    if (connectManager.hardUserId != 0L) {
                        NetworkManager.getNickname(
                            connectManager.hardUserId.toString(),
                            token,
                            object : Callback {
                                // A failed lookup still lets the user reset, falling back to the
                                // plain warning without a name.
                                override fun onFailure(call: Call, e: IOException) {
                                    reset(resources.getString(R.string.resetbody))
                                }

                                override fun onResponse(call: Call, response: Response) {
                                    // With a null body no dialog appears. The JSON is parsed into
                                    // an untyped Map, and the value under "username" must be a
                                    // String for the cast to succeed.
                                    if (response.body != null) {
                                        val gson = Gson()
                                        val map = gson.fromJson(
                                            response.body!!.string(),
                                            Map::class.java
                                        )
                                        val username = map["username"] as String
                                        // Message is reset1 + “name” + reset2 + resetbody. For
                                        // example, with reset1 of length 10 and username "Ann",
                                        // the span covers indices 10 to 15 (1 + 3 + 1 = 5
                                        // characters), so both quotes and the name are styled.
                                        val style = SpannableStringBuilder()
                                        val before = resources.getString(R.string.reset1)
                                        style.append(before)
                                        val openQuote = "“"
                                        style.append(openQuote)
                                        style.append(username)
                                        val closeQuote = "”"
                                        style.append(closeQuote)
                                        style.append(resources.getString(R.string.reset2))
                                        style.append(resources.getString(R.string.resetbody))

                                        // Highlight the quoted user name in red
                                        style.setSpan(
                                            TextAppearanceSpan(
                                                null, Typeface.NORMAL, 60
                                                , ColorStateList.valueOf(Color.RED), null
                                            ), before.length, before.length + openQuote.length + username.length + closeQuote.length
                                            , Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                                        )
                                        // The span also sets normal style and a text size of 60,
                                        // passed in pixels to TextAppearanceSpan; the styled text
                                        // goes into the same confirmation dialog as the plain
                                        // cases.
                                        reset(style)
                                    }
                                }


                            })
                    } else {
                        // Known token but no device user id: warn with the generic body only.
                        reset(resources.getString(R.string.resetbody))
                    }
                }

            } else {
                // Shown when the device is in one of the four rejected states. A missing token is
                // not reported here.
                Toast.makeText(
                    this@SettingActivity,
                    resources.getString(R.string.connecttune),
                    Toast.LENGTH_SHORT
                )
                    .show()
            }
        }


        findViewById<LinearLayout>(R.id.audio_layout).setOnClickListener {
            // Audio also requires otherSetString to be non-empty. A failure of either condition
            // gives the same connecttune toast, so the user cannot tell which one blocked the tap.
            if (connectManager.liveData.value != ConnectState.DISCONNECTED
                && connectManager.liveData.value != ConnectState.CONNECTFAILED && connectManager.liveData.value != ConnectState.OFF
                && connectManager.liveData.value != ConnectState.READY
                && connectManager.otherSetString.isNotEmpty() // settings read
            ) {
                startActivity(Intent(this@SettingActivity, AudioActivity::class.java))
            } else {
                Toast.makeText(
                    this@SettingActivity,
                    resources.getString(R.string.connecttune),
                    Toast.LENGTH_SHORT
                )
                    .show()
            }
        }
        // Same two conditions as the audio row, opening the light screen.
        findViewById<LinearLayout>(R.id.light_layout).setOnClickListener {
            if (connectManager.liveData.value != ConnectState.DISCONNECTED
                && connectManager.liveData.value != ConnectState.CONNECTFAILED && connectManager.liveData.value != ConnectState.OFF
                && connectManager.liveData.value != ConnectState.READY
                && connectManager.otherSetString.isNotEmpty() // settings read
            ) {
                startActivity(Intent(this@SettingActivity, LightActivity::class.java))
            } else {
                Toast.makeText(
                    this@SettingActivity,
                    resources.getString(R.string.connecttune),
                    Toast.LENGTH_SHORT
                )
                    .show()
            }
        }
        findViewById<LinearLayout>(R.id.bind_layout).setOnClickListener {

            // Unlike the other rows, this outer check leaves out READY, so a READY device reaches
            // checkAuthenticate().
            if (connectManager.liveData.value != ConnectState.DISCONNECTED
                && connectManager.liveData.value != ConnectState.CONNECTFAILED && connectManager.liveData.value != ConnectState.OFF
            ) {
                // When checkAuthenticate() is true, the user confirms binding. The success dialog
                // is shown only from the completion lambda passed to bindUserId.
                if (connectManager.checkAuthenticate()) {
                    MaterialDialog(this).show {
                        title(text = resources.getString(R.string.bind))
                        cancelOnTouchOutside(false)
                        message(text = resources.getString(R.string.bindbody))
                        positiveButton(text = resources.getString(R.string.bindyes)) { _ ->
                            val userInfo = UserController.globalUser()
                            // A null user or null userId closes the dialog without binding and
                            // without any message.
                            if (userInfo != null) {
                                userInfo.userId?.let {
                                    connectManager.bindUserId(it.toString()) {
                                        MaterialDialog(this@SettingActivity).show {
                                            title(text = resources.getString(R.string.bindsuccess))
                                            message(text = resources.getString(R.string.bindsuccessbody))
                                            negativeButton(text = resources.getString(R.string.iknow))
                                        }

                                    }
                                }

                            }
                        }
                        negativeButton(text = resources.getString(R.string.ignore))
                    }

                } else {
                    // When checkAuthenticate() is false, the tap only reports ownership:
                    // checkBindStatus with the current user's id decides between the thisaccount
                    // and otheraccount toasts. A null user or userId shows nothing.
                    val userInfo = UserController.globalUser()
                    if (userInfo != null) {
                        userInfo.userId?.let {
                            // READY is rejected again here, so a READY device on this path gets
                            // the connecttune toast instead of a bind-status message.
                            if (connectManager.liveData.value != ConnectState.DISCONNECTED
                                && connectManager.liveData.value != ConnectState.CONNECTFAILED
                                && connectManager.liveData.value != ConnectState.OFF
                                && connectManager.liveData.value != ConnectState.READY
                            ) {
                                if (connectManager.checkBindStatus(it.toString())) {
                                    Toast.makeText(
                                        this@SettingActivity,
                                        resources.getString(R.string.thisaccount),
                                        Toast.LENGTH_SHORT
                                    )
                                        .show()
                                } else {
                                    Toast.makeText(
                                        this@SettingActivity,
                                        resources.getString(R.string.otheraccount),
                                        Toast.LENGTH_SHORT
                                    )
                                        .show()
                                }
                            } else {
                                Toast.makeText(
                                    this@SettingActivity,
                                    resources.getString(R.string.connecttune),
                                    Toast.LENGTH_SHORT
                                )
                                    .show()
                            }
                        }
                    }

                }
            } else {
                Toast.makeText(
                    this@SettingActivity,
                    resources.getString(R.string.connecttune),
                    Toast.LENGTH_SHORT
                )
                    .show()
            }
        }
        findViewById<ImageButton>(R.id.back_btn).setOnClickListener {
            finish()
        }
        findViewById<Button>(R.id.logout_btn).setOnClickListener {
            // Logout clears the stored user, then sends "showMain" followed by "showLogin" through
            // LocalBroadcastManager. The activity finishes after both are sent.
            UserController.logout(this@SettingActivity)
            LocalBroadcastManager.getInstance(this@SettingActivity)
                .sendBroadcast(Intent("showMain"))
            LocalBroadcastManager.getInstance(this@SettingActivity)
                .sendBroadcast(Intent("showLogin"))
            finish()
        }
    }

    /**
     * Confirmation dialog for a device reset, taking either a plain string or the styled text with
     * the user name. "No" only closes the dialog, while "Yes" starts the reset.
     */
    fun reset(message: CharSequence) {
        MaterialDialog(this).show {
            title(text = resources.getString(R.string.warn))
            cancelOnTouchOutside(false)
            message(text = message)
            // The progress dialog cannot be dismissed by touching outside, so it stays up until
            // the delayed callback below dismisses it.
            positiveButton(text = resources.getString(R.string.yes)) { _ ->
                val resetDialog =
                    MaterialDialog(this@SettingActivity).title(text = resources.getString(R.string.reseting))
                        .cancelOnTouchOutside(false)
                resetDialog.show()
                // The lambda runs when ConnectManager reports the reset as finished. The progress
                // dialog then stays 5000 ms longer before it closes and the resetdone toast
                // appears.
                connectManager.reset {
                    // Looper.myLooper() is taken on the thread that runs the completion lambda.
                    // That thread must have a Looper, or the !! throws.
                    Handler(Looper.myLooper()!!).postDelayed({
                        resetDialog.dismiss()
                        Toast.makeText(
                            this@SettingActivity,
                            resources.getString(R.string.resetdone),
                            Toast.LENGTH_SHORT
                        ).show()
                    }, 5000)

                }
            }
            negativeButton(text = resources.getString(R.string.no))
        }

    }
}
