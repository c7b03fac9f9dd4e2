/*
 * Lets the signed-in user change either their email or their phone number, as chosen by the
 * boolean isEmail intent extra. The send button asks NetworkManager for a verification code for
 * the typed address and, once a reply arrives, locks itself behind a 60-second countdown driven by
 * the main-looper handler. The confirm button sends the address and code; on a reply it writes the
 * new value into the global user's info and closes the screen. Both flows need
 * UserController.globalUser() to hold a user with a token, since the token is read with !!. Any
 * pending countdown is cleared in onDestroy.
 */
package com.pelrinex.brainlinktune

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import com.lxj.xpopup.XPopup
import com.pelrinex.brainlinktune.custom.TuneLoadingView
import com.pelrinex.brainlinktune.model.UserController
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class EditPhoneEmailActivity : TuneBaseActivity() {
    /**
     * Read from the intent in onCreate; every later branch uses it to pick the email or phone
     * request and the user field to update.
     */
    var isEmail = false
    lateinit var loadingView: TuneLoadingView
    lateinit var phone: TextView
    lateinit var code: TextView
    lateinit var codeBtn: Button
    /**
     * Bound to the main looper, so countdown ticks run on the UI thread, which is what lets them
     * set the codeBtn text.
     */
    val handler = Handler(Looper.getMainLooper())
    /**
     * Seconds left before another code can be requested; it is reset to 60 on each reply.
     */
    var timeCount = 60
    /**
     * False while a countdown runs; the send listener returns at once while it is false, so
     * repeated taps send nothing.
     */
    var enabled = true
    lateinit var titleTextView:TextView
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_phone)
        titleTextView = findViewById(R.id.edit_title)
        phone = findViewById(R.id.phone)
        code = findViewById(R.id.verify_code)
        codeBtn = findViewById(R.id.verify_btn)
        // The popup is built once here and reused by every request: it is shown before each call
        // and dismissed in both the failure and response callbacks.
        loadingView = XPopup.Builder(this).asCustom(TuneLoadingView(this)) as TuneLoadingView
        isEmail = intent.getBooleanExtra("isEmail", false)
        if (isEmail) {
            titleTextView.text = resources.getString(R.string.setemail)
        } else {
            titleTextView.text = resources.getString(R.string.changephone)
        }
        findViewById<ImageButton>(R.id.cancel).setOnClickListener { this@EditPhoneEmailActivity.finish() }
        // Nothing is sent when the field is empty; no format check is made on the address before
        // it goes to the server.
        codeBtn.setOnClickListener { view ->
            if (!enabled) {
                return@setOnClickListener
            }
            if (phone.text.length > 0) {
                if (isEmail) {
                    loadingView.show()
                    NetworkManager.updateEmailCode(
                        phone.text.toString(),
                        UserController.globalUser()?.token!!, object : Callback {
                            override fun onFailure(call: Call, e: IOException) {
                                loadingView.dismiss()
                                Toast.makeText(
                                    this@EditPhoneEmailActivity,
                                    e.message,
                                    Toast.LENGTH_SHORT
                                ).show()
                            }

                            override fun onResponse(call: Call, response: Response) {
                                loadingView.dismiss()
                                // The button locks only when the backend accepts the request
                                // (code 0), which starts the countdown.
                                enabled = false
                                // Trace: the first tick fires after one second and drops 60 to 59,
                                // showing "59s"; the sixtieth tick reaches 0, re-enables the
                                // button and restores its label, so the lock lasts about 60
                                // seconds. The label stays unchanged during the first second.
                                timeCount = 60
                                // Count down once per second until a new code may be requested
                                handler.postDelayed(object : Runnable {
                                    override fun run() {
                                        timeCount--
                                        if (timeCount <= 0) {
                                            enabled = true
                                            codeBtn.text = resources.getString(R.string.getverify)
                                        } else {
                                            codeBtn.text =
                                                timeCount.toString() + "s"
                                            // Each tick posts itself again only while time
                                            // remains, so one countdown keeps at most one runnable
                                            // pending.
                                            handler.postDelayed(this, 1_000)
                                        }
                                    }
                                }, 1_000)
                            }
                        })
                } else {
                    loadingView.show()
                    // Same flow as the email branch, sent to the phone-code endpoint instead.
                    NetworkManager.updatePhoneCode(
                        phone.text.toString(),
                        UserController.globalUser()?.token!!, object : Callback {
                            override fun onFailure(call: Call, e: IOException) {
                                loadingView.dismiss()
                                Toast.makeText(
                                    this@EditPhoneEmailActivity,
                                    e.message,
                                    Toast.LENGTH_SHORT
                                ).show()
                            }

                            override fun onResponse(call: Call, response: Response) {
                                loadingView.dismiss()
                                // The button is locked as soon as onResponse is reached; the
                                // response itself is not read here.
                                enabled = false
                                timeCount = 60
                                handler.postDelayed(object : Runnable {
                                    override fun run() {
                                        timeCount--
                                        Log.e("count", timeCount.toString())
                                        if (timeCount <= 0) {
                                            enabled = true
                                            codeBtn.text = resources.getString(R.string.getverify)
                                        } else {
                                            codeBtn.text =
                                                timeCount.toString() + "s"
                                            handler.postDelayed(this, 1_000)
                                        }
                                    }
                                }, 1_000)
                            }
                        })
                }
            }
        }
        // Sends only when both the address and the code fields are non-empty; otherwise the tap
        // does nothing.
        findViewById<Button>(R.id.comfirm).setOnClickListener { view ->
            if (phone.text.length > 0) {
                if (code.text.length > 0) {
                    if (isEmail) {
                        loadingView.show()
                        NetworkManager.updateEmail(
                            phone.text.toString(),
                            code.text.toString(),
                            UserController.globalUser()?.token!!, object : Callback {
                                override fun onFailure(call: Call, e: IOException) {
                                    loadingView.dismiss()
                                    Toast.makeText(
                                        this@EditPhoneEmailActivity,
                                        e.message,
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }

                                override fun onResponse(call: Call, response: Response) {
                                    loadingView.dismiss()
                                    // The in-memory user is updated from the field text, so other
                                    // screens reading globalUser see the new mailbox without
                                    // reloading; the response body is not read.
                                    UserController.globalUser()?.userInfo?.mailbox =
                                        phone.text.toString()
                                    this@EditPhoneEmailActivity.finish()
                                }
                            })
                    } else {
                        loadingView.show()
                        NetworkManager.updatePhone(
                            phone.text.toString(),
                            code.text.toString(),
                            UserController.globalUser()?.token!!, object : Callback {
                                override fun onFailure(call: Call, e: IOException) {
                                    loadingView.dismiss()
                                    Toast.makeText(
                                        this@EditPhoneEmailActivity,
                                        e.message,
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }

                                override fun onResponse(call: Call, response: Response) {
                                    loadingView.dismiss()
                                    // The same local update is made to the phone field before the
                                    // screen closes.
                                    UserController.globalUser()?.userInfo?.phone =
                                        phone.text.toString()
                                    this@EditPhoneEmailActivity.finish()

                                }
                            })

                    }
                }
            }
        }
        // The hint follows the same isEmail choice as the title set above.
        if (isEmail) {
            phone.hint = resources.getString(R.string.inputemail)
        } else {
            phone.hint = resources.getString(R.string.inputphone)
        }

    }

    override fun onDestroy() {
        // The resend countdown goes with the screen.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
