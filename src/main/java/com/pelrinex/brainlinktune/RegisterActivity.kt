/*
 * Registration screen that collects a code, user name, password and its repeat, and wires the
 * buttons around them. onCreate binds every view field before any listener can run, so the
 * lateinit fields are ready when the two external listeners read the activity they are given. The
 * shown reset callbacks use the loadingView popup and finish the screen through that activity. A
 * 60-second countdown on verifyBtn runs on the main-thread handler, and the logo plays a one-shot
 * animation before switching to a looping one.
 */
package com.pelrinex.brainlinktune

import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.content.Intent

import com.lxj.xpopup.XPopup
import com.pelrinex.brainlinktune.custom.TuneLoadingView

class RegisterActivity : TuneBaseActivity() {
    lateinit var codeEdit : EditText
    lateinit var userEdit : EditText
    lateinit var pwdEdit : EditText
    lateinit var againEdit : EditText
    lateinit var checkBtn : ImageButton
    lateinit var privacyBtn : Button
    lateinit var agreementBtn : Button
    lateinit var verifyBtn : Button
    lateinit var secretBtn : ImageButton
    lateinit var againBtn : ImageButton
    lateinit var loadingView: TuneLoadingView

    lateinit var repeatAnimation : AnimationDrawable
    lateinit var animation : AnimationDrawable
    /**
     * Field handler shared by the countdown and onDestroy, so clearing it stops the pending
     * countdown tick.
     */
    val handler = Handler(Looper.getMainLooper())
    /**
     * Seconds left on the resend countdown, reset to 60 by each startTimeCount call.
     */
    var timeCount = 60
    /**
     * Cleared while the countdown runs and set back when it reaches zero; nothing in this class
     * reads it.
     */
    var enabled = true
    var checked = false
    var pwdSecret = true
    var againSecret = true
    /**
     * Each tick fires one second after the last and reposts itself until the count reaches 0.
     * After the first second the button shows "59s". On the 60th tick the count hits 0, the
     * original label returns and enabled is restored.
     */
    fun startTimeCount() {
        timeCount = 60
        enabled = false
        handler.postDelayed(object : Runnable {
            override fun run() {
                timeCount--
                if (timeCount <= 0) {
                    enabled = true
                    verifyBtn.text = resources.getString(R.string.getverify)
                }else{
                    verifyBtn.text = "${timeCount}s"
                    handler.postDelayed(this,1000L)
                }
            }
        }, 1000L)
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)

        val logoImageView: ImageView = findViewById(R.id.logo_imageview)

        findViewById<ImageButton>(R.id.back_btn).setOnClickListener {
            finish()
        }

        checkBtn = findViewById(R.id.check_btn)
        privacyBtn = findViewById(R.id.privacy_btn)
        agreementBtn = findViewById(R.id.agreement_btn)
        verifyBtn = findViewById(R.id.verify_btn)
        checkBtn.setOnClickListener {
            this.checked = !this.checked
            if (this.checked) {
                checkBtn.setImageResource(R.mipmap.kuang2)
            }else {
                checkBtn.setImageResource(R.mipmap.kuang1)
            }
        }
        
        secretBtn = findViewById(R.id.secret_btn)
        againBtn = findViewById(R.id.again_secret_btn)
        // The XPopup builder wraps the custom view, and the cast relies on asCustom returning that
        // same view.
        loadingView = XPopup.Builder(this).asCustom(TuneLoadingView(this)) as TuneLoadingView
        userEdit = findViewById(R.id.user_edit)
        pwdEdit = findViewById(R.id.pwd_edit)
        againEdit = findViewById(R.id.again_edit)
        codeEdit = findViewById(R.id.code_edit)

        // Assigning filters replaces any filters the layout set on these fields, and one filter
        // instance serves all four.
        val spaceFilter = UsernameFilter()
        pwdEdit.filters = arrayOf(spaceFilter)
        againEdit.filters = arrayOf(spaceFilter)
        userEdit.filters = arrayOf(spaceFilter)
        codeEdit.filters = arrayOf(spaceFilter)

        // A true flag means masked. Both flags start true, so the first tap reveals the text.
        this.againBtn.setOnClickListener {
            this.againSecret = !this.againSecret
            if (this.againSecret) {
                this.againBtn.setImageResource(R.mipmap.icon_bukejian)
                this.againEdit.transformationMethod = PasswordTransformationMethod.getInstance()
            } else {
                this.againBtn.setImageResource(R.mipmap.icon_kejian)
                this.againEdit.transformationMethod = HideReturnsTransformationMethod.getInstance()
            }
        }
        this.secretBtn.setOnClickListener {
            this.pwdSecret = !this.pwdSecret
            if (this.pwdSecret) {
                this.secretBtn.setImageResource(R.mipmap.icon_bukejian)
                this.pwdEdit.transformationMethod = PasswordTransformationMethod.getInstance()
            } else {
                this.secretBtn.setImageResource(R.mipmap.icon_kejian)
                this.pwdEdit.transformationMethod = HideReturnsTransformationMethod.getInstance()
            }
        }
        findViewById<Button>(R.id.pwd_reset).setOnClickListener(RegisterPwdResetListener(this))
        this.verifyBtn.setOnClickListener(RegisterVerifyListener(this))
        this.privacyBtn.setOnClickListener {
            val intent = Intent(this, WebActivity::class.java)
            intent.putExtra("webTitle", resources.getString(R.string.privacy))
            intent.putExtra("url","https://api.vendor.example/api/tune/privacyPolicy")
            startActivity(intent)
        }

        this.agreementBtn.setOnClickListener {
            val intent = Intent(this, WebActivity::class.java)
            intent.putExtra("webTitle", resources.getString(R.string.agreement))
            intent.putExtra("url","https://api.vendor.example/api/tune/userAgreement")
            startActivity(intent)
        }

        repeatAnimation = AnimationDrawable()
        repeatAnimation.isOneShot = false

        // 25 frames at 80 ms give a 2000 ms loop. For example, i = 7 formats to "b00007".
        for (i in 0..24) { // frames b00000 .. b00024 from mipmap
            val resourceName = String.format("b000%02d", i)
            val resourceID = resources.getIdentifier(resourceName, "mipmap", packageName)
            val drawable = getDrawable(resourceID)!!
            repeatAnimation.addFrame(drawable, 80) // 每帧持续时间为 80 毫秒
        }

        // The layout must give the logo an AnimationDrawable background, or this cast throws.
        animation = logoImageView.background as AnimationDrawable
        animation.start()

// 设定一次性动画播放结束后的回调
        val handler = Handler(Looper.getMainLooper())
        // The swap happens after 24 × 80 = 1920 ms. It uses the local handler, not the field, so
        // onDestroy does not remove it.
        handler.postDelayed({
            logoImageView.background = repeatAnimation
            repeatAnimation.start()
        }, 24*80L)
    }
    fun checkPhone(phone: CharSequence): Boolean {
        // The pattern needs a mobile prefix followed by eight digits. For example, "13812345678"
        // matches 138 plus 12345678.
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
