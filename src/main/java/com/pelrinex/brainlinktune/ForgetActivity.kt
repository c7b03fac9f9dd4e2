/*
 * The verify button asks for a code, and FindPhoneCallback starts the countdown here once it is
 * sent. The reset button checks the three fields, picks phone or e-mail by regex and sends the
 * reset through resetCallback. loadingView is shown before each request and dismissed by whichever
 * callback answers. The handler, timeCount and enabled are shared with those callbacks, and
 * onDestroy clears the handler.
 */
package com.pelrinex.brainlinktune

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Toast

import com.lxj.xpopup.XPopup
import com.pelrinex.brainlinktune.custom.TuneLoadingView
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

/**
 * Forgotten password: a code is sent to the phone or e-mail (ForgetClickListener), then the code
 * and the new password reset the account's password.
 */
class ForgetActivity : TuneBaseActivity() {
    lateinit var userEdit : EditText
    lateinit var codeEdit : EditText
    lateinit var pwdEdit : EditText
    lateinit var verifyBtn : Button
    lateinit var loadingView: TuneLoadingView

    /**
     * It runs on the main looper, so the ticks can set verifyBtn's text directly.
     */
    val handler = Handler(Looper.getMainLooper())
    /**
     * Seconds left in the resend wait; it only means something while enabled is false.
     */
    var timeCount = 60
    var enabled = true

    /**
     * The same 60-second resend wait as RegisterActivity's.
     */
    fun startTimeCount() {
        // Trace: the first tick, after 1 s, leaves 59 and shows "59s". The sixtieth tick reaches
        // 0, sets enabled and restores the label, so the wait lasts 60 s.
        timeCount = 60
        enabled = false
        handler.postDelayed(object : Runnable {
            override fun run() {
                timeCount--
                if (timeCount <= 0) {
                    enabled = true
                    verifyBtn.text = resources.getString(R.string.getverify)
                } else {
                    verifyBtn.text = "${timeCount}s"
                    handler.postDelayed(this, 1000L)
                }
            }
        }, 1000L)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forget)

        findViewById<ImageButton>(R.id.back_btn).setOnClickListener {
            finish()
        }

        loadingView = XPopup.Builder(this).asCustom(TuneLoadingView(this)) as TuneLoadingView
        userEdit = findViewById(R.id.user_edit)
        codeEdit = findViewById(R.id.code_edit)
        pwdEdit = findViewById(R.id.pwd_edit)
        verifyBtn = findViewById(R.id.verify_btn)

        // One filter instance guards all three fields.
        val filter = UsernameFilter()
        userEdit.filters = arrayOf(filter)
        codeEdit.filters = arrayOf(filter)
        pwdEdit.filters = arrayOf(filter)

        verifyBtn.setOnClickListener(ForgetClickListener(this))

        findViewById<Button>(R.id.pwd_reset).setOnClickListener {
            // Any empty field sends nothing.
            if (userEdit.text.isEmpty() || codeEdit.text.isEmpty() || pwdEdit.text.isEmpty()) {
                return@setOnClickListener
            }
            val user = userEdit.text.toString()
            val code = codeEdit.text.toString()
            val pwd = pwdEdit.text.toString()
            // The phone pattern is tried first. A string that matches neither pattern only shows a
            // toast and sends nothing.
            if (checkPhone(user)) {
                loadingView.show()
                NetworkManager.resetPhone(user, code, pwd, resetCallback)
            } else if (checkEmail(user)) {
                loadingView.show()
                NetworkManager.resetEmail(user, code, pwd, resetCallback)
            } else {
                Toast.makeText(this, resources.getString(R.string.incorrectusername), Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * It is built with the activity, so it exists before the first click. onResponse closes the
     * screen without reading the body.
     */
    private val resetCallback = object : Callback {
        override fun onFailure(call: Call, e: IOException) {
            loadingView.dismiss()
            Toast.makeText(this@ForgetActivity, e.message, Toast.LENGTH_LONG).show()
        }

        override fun onResponse(call: Call, response: Response) {
            loadingView.dismiss()
            finish()
        }
    }

    fun checkPhone(phone: CharSequence): Boolean {
        // Eleven digits: a listed three-digit prefix, then eight digits. For example,
        // "15967300412" is "159" plus "67300412". The empty last alternative also lets a bare
        // eight-digit string match.
        return phone.matches("^((13[0-9])|(15[0-35-9])|(18[0-9])|(17[0-8])|(14[5-9])|(166)|(19[89])|)\\d{8}\$".toRegex())
    }
    fun checkEmail(email: CharSequence): Boolean {
        return email.matches("^([a-z0-9_\\.-]+)@([\\da-z\\.-]+)\\.([a-z\\.]{2,6})\$".toRegex())
    }

    override fun onDestroy() {
        // The resend countdown goes with the screen.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
