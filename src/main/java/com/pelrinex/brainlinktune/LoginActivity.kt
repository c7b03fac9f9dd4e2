/*
 * Login screen that plays a logo intro animation and then switches to a looping frame animation.
 * It opens the forget-password and register screens, and sends the entered credentials through
 * NetworkManager.login while a loading popup is shown. When a response arrives, its body goes to
 * UserController.setGlobalUser. If that returns true, a local "refreshMain" broadcast is sent and
 * the screen finishes. The back key is consumed, so this screen closes only through a login that
 * succeeds or through the activities it opens.
 */
package com.pelrinex.brainlinktune

import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.lxj.xpopup.XPopup
import com.pelrinex.brainlinktune.custom.TuneLoadingView
import com.pelrinex.brainlinktune.model.UserController
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class LoginActivity : TuneBaseActivity() {

    /**
     * Returning true for KEYCODE_BACK consumes the key, so back never closes this screen. Every
     * other key gets the default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        when(keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    lateinit var username: EditText
    lateinit var password: EditText

    lateinit var loadingView: TuneLoadingView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_login)

        username = findViewById(R.id.username)
        password = findViewById(R.id.passwrod)

        loadingView = XPopup.Builder(this).asCustom(TuneLoadingView(this)) as TuneLoadingView

        // The loop repeats until it is stopped, because isOneShot is false.
        repeatAnimation = AnimationDrawable()
        repeatAnimation.isOneShot = false
        // Builds 25 frames (index 0..24) at 80 ms each, so one loop takes 2000 ms. For example,
        // index 7 formats to "07" and gives the name "b00007". Each such name must exist as a
        // mipmap resource.
        for(index in 0..24) {

            var frameName = String.format("%02d", index)
            frameName = "b000$frameName"
            val id = resources.getIdentifier(frameName, "mipmap", packageName)
            repeatAnimation.addFrame(getDrawable(id)!!, 80)
        }

        val logoView = findViewById<ImageView>(R.id.logo_imageview)
        animation = logoView.background as AnimationDrawable
        animation.start()
        // After 1920 ms on the main looper, the logo background is replaced by the looping
        // animation and that animation starts.
        Handler(Looper.getMainLooper()).postDelayed(object : Runnable {
            override fun run() {
                logoView.background = repeatAnimation
                repeatAnimation.start()
            }

        }, 1920)

        val forgetBtn = findViewById<Button>(R.id.forget_btn)
        forgetBtn.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {

                val intent = Intent(this@LoginActivity, ForgetActivity::class.java)
                startActivity(intent)
            }
        })

        val registerBtn = findViewById<Button>(R.id.register_btn)
        registerBtn.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(this@LoginActivity, RegisterActivity::class.java)
                startActivity(intent)
            }
        })

        val loginBtn = findViewById<Button>(R.id.login_btn)
        loginBtn.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {

                // A login starts only when both fields are non-empty. Otherwise the tap does
                // nothing and shows no message.
                if (username.text.length > 0 && password.text.length > 0) {

                    loadingView.show()
                    NetworkManager.login(username.text.toString(), password.text.toString(), object: Callback {
                        // On a network failure, the loading popup closes and the exception message
                        // is shown as a toast.
                        override fun onFailure(call: okhttp3.Call, e: IOException) {
                            loadingView.dismiss()
                            Toast.makeText(this@LoginActivity, e.message, Toast.LENGTH_SHORT).show()
                        }

                        override fun onResponse(call: okhttp3.Call, response: Response) {
                            loadingView.dismiss()
                            // Only an answer with code 0 reaches here (TuneCallback sends the
                            // others to onFailure). setGlobalUser's boolean result decides success.
                            val responseData = response.body!!.string()
                            val result = UserController.shared().setGlobalUser(this@LoginActivity, responseData)
                            if (result) {
                                val localBroadcastManager = LocalBroadcastManager.getInstance(
                                    TuneApplication.instance())
                                // The broadcast goes through the application-wide
                                // LocalBroadcastManager, so receivers registered for "refreshMain"
                                // are told about the login before this screen finishes.
                                val intent = Intent("refreshMain")
                                localBroadcastManager.sendBroadcast(intent)
                                finish()
                            } else {
                                // When saving the user fails, only a log line is written. The
                                // screen stays open with the loader dismissed.
                                Log.e("login save", "save error")
                            }
                        }
                    })
                }
            }
        })
    }

    /**
     * Holds the logo's layout background. It must be an AnimationDrawable, or the cast in onCreate
     * fails.
     */
    lateinit var animation: AnimationDrawable
    lateinit var repeatAnimation: AnimationDrawable
}
