/*
 * Lets the signed-in user change their nickname. The field starts with the current global user's
 * nickname, Cancel closes the screen, and Save sends the new name with the user's id and token
 * through NetworkManager. A loading popup covers the request. On a reply the stored user is
 * updated and saved, a "refreshAvatar" local broadcast goes out and the screen closes.
 */
package com.pelrinex.brainlinktune

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.lxj.xpopup.XPopup
import com.pelrinex.brainlinktune.custom.TuneLoadingView
import com.pelrinex.brainlinktune.model.UserController
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class EditNicknameActivity : TuneBaseActivity() {
    lateinit var nickname: TextView
    lateinit var loadingView : TuneLoadingView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_nickname)

        nickname = findViewById<TextView>(R.id.nickname)
        // Built once per activity and reused for every save, with show and dismiss paired around
        // each request.
        loadingView = XPopup.Builder(this).asCustom(TuneLoadingView(this)) as TuneLoadingView
        var user = UserController.globalUser()
        // With no user or no userInfo this passes null, which leaves the field empty.
        nickname.setText(user?.userInfo?.nickname)
        var cancelBtn = findViewById<Button>(R.id.cancel)
        cancelBtn.setOnClickListener(
            View.OnClickListener {
                finish()
            }
        )
        var saveBtn = findViewById<Button>(R.id.save)
        saveBtn.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                // Read again at click time, so a click does nothing when no user is signed in.
                var user = UserController.globalUser()
                user?.let {
                    // An empty name sends nothing and gives no feedback.
                    if (nickname.text.length > 0) {
                        // Only show the loading view when a request is actually sent, so it gets dismissed
                        loadingView.show()
                        // userId and token are force-unwrapped, so the user must carry both.
                        NetworkManager.updateUserName(nickname.text.toString(),
                        it.userId!!.toString(),
                        it.token!!,
                            object: Callback {
                                override fun onFailure(call: Call, e: IOException) {
                                    loadingView.dismiss()
                                    // Nothing is stored on failure and the screen stays open for
                                    // another try.
                                    Toast.makeText(this@EditNicknameActivity, e.message, Toast.LENGTH_SHORT).show()
                                }

                                override fun onResponse(call: Call, response: Response) {
                                    loadingView.dismiss()
                                    // Both the user's nickname and its userInfo nickname are set,
                                    // keeping the two copies in step, and the user is stored.
                                    UserController.globalUser()?.nickname = nickname.text.toString()
                                    UserController.globalUser()?.userInfo?.nickname = nickname.text.toString()
                                    UserController.shared().save(this@EditNicknameActivity)
                                    // The intent carries no extras; receivers only learn that the
                                    // user changed.
                                    var intent = Intent("refreshAvatar")
                                    LocalBroadcastManager.getInstance(this@EditNicknameActivity).sendBroadcast(intent)
                                    finish()
                                }
                            })
                    }
                }
            }
        })
    }
}
