/*
 * Lets the signed-in user view and edit their profile: it loads it from the server, shows avatar,
 * nickname, phone, email and sex, and offers a choice of four interface languages. Tapping the
 * avatar opens a camera-or-album sheet; the TakePhoto library returns a compressed image to
 * takeSuccess, which uploads it and updates the cached user. Sex buttons post the choice to the
 * server, and nickname, phone and email rows open their own editing screens. The cached user from
 * UserController is shared with other screens: onResume redraws from it. Local broadcasts
 * ("refreshAvatar", "showMain") tell the rest of the app about a new avatar or language.
 */
package com.pelrinex.brainlinktune

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.github.siyamed.shapeimageview.CircularImageView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import com.jph.takephoto.app.TakePhoto
import com.jph.takephoto.app.TakePhotoImpl
import com.jph.takephoto.compress.CompressConfig
import com.jph.takephoto.model.InvokeParam
import com.jph.takephoto.model.TContextWrap
import com.jph.takephoto.model.TResult
import com.jph.takephoto.permission.InvokeListener
import com.jph.takephoto.permission.PermissionManager
import com.jph.takephoto.permission.TakePhotoInvocationHandler
import com.pelrinex.brainlinktune.model.UserController
import com.pelrinex.brainlinktune.model.UserInfo
import com.squareup.picasso.Picasso

import java.io.File
import java.io.IOException
import java.util.Locale

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class EditActivity : TuneBaseActivity(),
    TakePhoto.TakeResultListener,
    InvokeListener {

    lateinit var avatarImageView: CircularImageView
    lateinit var nicknameTextView : TextView
    lateinit var phoneTextView : TextView
    lateinit var emailTextView : TextView
    lateinit var manImageView: ImageView
    lateinit var womanImageView: ImageView

    /**
     * Created on first use by getTakePhoto(); the avatar sheet reads it with ?. and relies on
     * onCreate having created it.
     */
    private  var photo : TakePhoto? = null
    /**
     * Set by invoke() only when a permission request is pending, and read back in
     * onRequestPermissionsResult.
     */
    lateinit var invokeParam : InvokeParam
    /**
     * Lazily builds the TakePhoto instance. TakePhotoInvocationHandler.of(this) takes this
     * activity as the InvokeListener, so calls made through the returned proxy go through invoke()
     * for a permission check. This activity is also passed as the result listener, so results land
     * in takeSuccess, takeFail or takeCancel.
     */
    fun getTakePhoto() : TakePhoto {
        if (photo == null) {
            photo = TakePhotoInvocationHandler.of(this).bind(
                TakePhotoImpl(
                    this,
                    this
                )
            ) as TakePhoto
        }
        return photo!!
    }

    lateinit var simpleButton: Button
    lateinit var classicButton: Button
    lateinit var englishButton: Button
    lateinit var japaneseButton: Button


    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate so the photo library can restore any in-progress capture
        // state saved in onSaveInstanceState.
        getTakePhoto().onCreate(savedInstanceState)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit)
        avatarImageView = findViewById(R.id.avatar_btn)
        nicknameTextView = findViewById(R.id.nickname)
        phoneTextView = findViewById(R.id.phone)
        emailTextView = findViewById(R.id.email)
        manImageView = findViewById(R.id.man)
        womanImageView = findViewById(R.id.woman)

        simpleButton = this.findViewById(R.id.simple_btn)
        classicButton = this.findViewById(R.id.classic_btn)
        englishButton = this.findViewById(R.id.english_btn)
        japaneseButton = this.findViewById(R.id.japanese_btn)
        // Highlights the button matching the device locale. Chinese with country CN picks the
        // simplified button, and Chinese with any other country (for example TW) picks the classic
        // one. English and Japanese pick their own buttons, and any other language leaves all four
        // unhighlighted.
        val locale = Locale.getDefault()
        val language = locale.language
        if (language == "zh") {
            if (Locale.getDefault().country == "CN") {
                simpleButton.background = ContextCompat.getDrawable(this, R.drawable.language_select_btn)
            }else {
                classicButton.background = ContextCompat.getDrawable(this, R.drawable.language_select_btn)
            }
        } else if (language == "en") {
            englishButton.background = ContextCompat.getDrawable(this, R.drawable.language_select_btn)
        } else if (language == "ja") {
            japaneseButton.background = ContextCompat.getDrawable(this, R.drawable.language_select_btn)
        }

        avatarImageView
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    val dialog = BottomSheetDialog(this@EditActivity)
                    dialog.setContentView(R.layout.sheet_camera)
                    dialog.findViewById<Button>(R.id.camera)
                        ?.setOnClickListener(object: View.OnClickListener{
                            override fun onClick(view: View) {
                                // The current time in milliseconds names the capture file, e.g.
                                // 1700000000000.png in the external cache directory, so two
                                // captures taken in different milliseconds never overwrite each
                                // other.
                                val time = System.currentTimeMillis().toString()
                                val uri: Uri? = Uri.fromFile(
                                    File(externalCacheDir, "$time.png")
                                )

                                // Compression must be enabled before each pick so that takeSuccess
                                // receives a compressPath; 400 * 1024 = 409600 is the size limit
                                // handed to the compressor.
                                photo?.onEnableCompress(
                                    CompressConfig.Builder().setMaxSize(400 * 1024).create(),
                                    true
                                )
                                photo?.onPickFromCapture(uri)
                                dialog.dismiss()
                            }
                        })
                    dialog.findViewById<Button>(R.id.album)
                        ?.setOnClickListener(object: View.OnClickListener{
                            override fun onClick(view: View) {
                                // Same compression setup as the camera path, then the system
                                // gallery is opened instead of the camera.
                                photo?.onEnableCompress(
                                    CompressConfig.Builder().setMaxSize(400 * 1024).create(),
                                    true
                                )
                                photo?.onPickFromGallery()
                                dialog.dismiss()
                            }
                        })
                    dialog.findViewById<Button>(R.id.cancel)
                        ?.setOnClickListener(object: View.OnClickListener{
                            override fun onClick(view: View) {
                                dialog.dismiss()
                            }
                        })
                    dialog.show()
                }
            })

        findViewById<ConstraintLayout>(R.id.edit_nickname)
            .setOnClickListener(object : View.OnClickListener{
                override fun onClick(view: View?) {
                    startActivity(Intent(this@EditActivity, EditNicknameActivity::class.java))
                }

            })

        findViewById<ImageButton>(R.id.back_btn)
            .setOnClickListener(object : View.OnClickListener{
                override fun onClick(view: View?) {
                    finish()
                }
            })

        // Phone and email share one editing screen; the boolean "isEmail" extra tells it which
        // field to edit: false here, true for the email row.
        findViewById<ConstraintLayout>(R.id.edit_phone)
            .setOnClickListener(object : View.OnClickListener{
                override fun onClick(view: View?) {
                    val intent = Intent(this@EditActivity, EditPhoneEmailActivity::class.java)
                    intent.putExtra("isEmail", false)
                    startActivity(intent)
                }

            })

        findViewById<ConstraintLayout>(R.id.edit_email)
            .setOnClickListener(object : View.OnClickListener{
                override fun onClick(view: View?) {
                    val intent = Intent(this@EditActivity, EditPhoneEmailActivity::class.java)
                    intent.putExtra("isEmail", true)
                    startActivity(intent)
                }

            })

        findViewById<LinearLayout>(R.id.man_btn).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                // Sends sex code 1 for the man button; the user id and token come from the cached
                // global user and are force-unwrapped, so this assumes a signed-in user.
                NetworkManager.updateUserSex(1, UserController.globalUser()?.userId!!, UserController.globalUser()?.token!!, object : Callback{
                    override fun onFailure(call: Call, e: IOException) {
                        Toast.makeText(this@EditActivity, e.message, Toast.LENGTH_SHORT).show()
                    }

                    // Only an answer with code 0 reaches here (TuneCallback sends the others to
                    // onFailure); it updates the icons and the cached sex.
                    override fun onResponse(call: Call, response: Response) {
                        manImageView.setImageResource(R.mipmap.icon_male1)
                        womanImageView.setImageResource(R.mipmap.icon_female1)
                        UserController.globalUser()?.userInfo?.sex = 1
                    }
                })
            }

        })

        findViewById<LinearLayout>(R.id.woman_btn).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                // Mirror of the man button: sends sex code 2 and, on response, switches both icons
                // to the "2" variants and caches sex 2.
                NetworkManager.updateUserSex(
                    2,
                    UserController.globalUser()?.userId!!,
                    UserController.globalUser()?.token!!,
                    object : Callback {
                        override fun onFailure(call: Call, e: IOException) {
                            Toast.makeText(this@EditActivity, e.message, Toast.LENGTH_SHORT).show()
                        }

                        override fun onResponse(call: Call, response: Response) {
                            manImageView.setImageResource(R.mipmap.icon_male2)
                            womanImageView.setImageResource(R.mipmap.icon_female2)
                            UserController.globalUser()?.userInfo?.sex = 2
                        }

                    })
            }

        })

        // Fetches the full profile with the cached token when the screen opens. The response
        // replaces the cached userInfo, which onResume later redraws from.
        NetworkManager.getUserInfo( UserController.globalUser()?.token!!,
            object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    Toast.makeText(this@EditActivity, e.message, Toast.LENGTH_SHORT).show()
                }

                override fun onResponse(call: Call, response: Response) {
                    val body = response.body
                    if (body != null) {
                        val string = body.string()
                        // The body is parsed to a generic Map, re-serialized to JSON, and then
                        // parsed again into UserInfo.
                        val map = Gson().fromJson(string, Map::class.java)
                        val userInfo = Gson().fromJson(Gson().toJson(map), UserInfo::class.java)
                        UserController.globalUser()?.userInfo = userInfo
                        Picasso.get().load(userInfo.avatar).into(avatarImageView)
                        // Only sex == 1 selects the male-highlighted icon pair. Any other value,
                        // including 2 or a missing sex, shows the female-highlighted pair.
                        if (userInfo?.sex == 1) {
                            manImageView.setImageResource(R.mipmap.icon_male1)
                            womanImageView.setImageResource(R.mipmap.icon_female1)
                        }else {
                            manImageView.setImageResource(R.mipmap.icon_male2)
                            womanImageView.setImageResource(R.mipmap.icon_female2)
                        }
                        nicknameTextView.text=userInfo.nickname
                        // A missing phone or mailbox shows the "not bound" string as a hint
                        // instead of text; any text already in the view is left as it was.
                        if(userInfo.phone != null){
                            phoneTextView.text=userInfo.phone
                        }else {
                            phoneTextView.hint=(getResources().getString(R.string.nobind))
                        }
                        if(userInfo.mailbox != null){
                            emailTextView.text=userInfo.mailbox
                        }else{
                            emailTextView.hint=(getResources().getString(R.string.nobind))
                        }
                    }
                }

            })
    }

    /**
     * Redraws avatar, nickname, phone and email from the cached userInfo each time the screen
     * returns to the front. Any changes written to that cache while another screen was in front
     * show up here. If userInfo is still null (profile not yet loaded), nothing is redrawn.
     */
    override fun onResume() {
        super.onResume()
        UserController.globalUser()?.userInfo?.let {
            Picasso
                .get()
                .load(it.avatar)
                .into(avatarImageView)
            nicknameTextView.text = it.nickname
            if (it.phone != null)
                phoneTextView.text = it.phone
            else
                phoneTextView.hint=(getResources().getString(R.string.nobind))

            if(it.mailbox != null)
                emailTextView.text = it.mailbox
            else
                emailTextView.hint=(getResources().getString(R.string.nobind))
        }
    }

    /**
     * Called by TakePhoto after a camera or gallery pick; compressPath is the compressed copy
     * prepared because compression was enabled before the pick.
     */
    override fun takeSuccess(result: TResult?) {
        val path = result!!.image.compressPath
        //在这里可以将这张图片上传至服务器
        val imgFile = File(path)
        Log.e("length", "${imgFile.length()}")
        // Uploads the image with the cached token. The response's "avatar" field holds the new
        // image URL.
        NetworkManager.uploadAvatar(imgFile, UserController.globalUser()?.token!!, object :
            Callback {
            override fun onFailure(call: Call, e: IOException) {
                Toast.makeText(this@EditActivity, e.message, Toast.LENGTH_SHORT).show()
            }

            override fun onResponse(call: Call, response: Response) {
                val body = response.body
                if (body != null) {
                    val string = body.string()
                    val map = Gson().fromJson(string, Map::class.java)
                    // The new URL is written to both the user's own avatar field and its userInfo,
                    // and then persisted with save(), so later screens and launches see the same
                    // avatar.
                    val imgUrl = map["avatar"] as String
                    Picasso.get().load(imgUrl).into(avatarImageView)
                    UserController.globalUser()?.avatar = imgUrl
                    UserController.globalUser()?.userInfo?.avatar = imgUrl
                    UserController.shared().save(this@EditActivity)
                    // Other parts of the app listening on the local broadcast manager for
                    // "refreshAvatar" can reload the avatar.
                    LocalBroadcastManager.getInstance(this@EditActivity).sendBroadcast(Intent("refreshAvatar"))
                }
            }

        })
    }
    override fun takeFail(result: TResult?, msg: String?) {

    }

    override fun takeCancel() {

    }

    /**
     * Handles a tap on one of the four language buttons, identified by the view's tag ("简", "繁",
     * "EN" or "JPN"). All backgrounds are first reset so exactly one stays highlighted. It then
     * sends a "showMain" local broadcast carrying the chosen tag as "language" and closes this
     * screen. With an unknown tag, no button is highlighted and the broadcast goes out without the
     * extra.
     */
    fun btnClick(view: View?) {

        simpleButton.background = ContextCompat.getDrawable(this, R.drawable.language_btn)
        classicButton.background = ContextCompat.getDrawable(this, R.drawable.language_btn)
        englishButton.background = ContextCompat.getDrawable(this, R.drawable.language_btn)
        japaneseButton.background = ContextCompat.getDrawable(this, R.drawable.language_btn)
        val intent = Intent("showMain")
        if (view?.tag == "简") {
            intent.putExtra("language", "简")
            simpleButton.background = ContextCompat.getDrawable(this, R.drawable.language_select_btn)
        } else if (view?.tag == "繁") {
            intent.putExtra("language", "繁")
            classicButton.background = ContextCompat.getDrawable(this, R.drawable.language_select_btn)
        } else if (view?.tag == "EN") {
            intent.putExtra("language", "EN")
            englishButton.background = ContextCompat.getDrawable(this, R.drawable.language_select_btn)
        } else if (view?.tag == "JPN") {
            intent.putExtra("language", "JPN")
            japaneseButton.background = ContextCompat.getDrawable(this, R.drawable.language_select_btn)
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
        finish()
    }
    /**
     * TakePhoto turns the raw grant result into a permission type; handlePermissionsResult then
     * resumes or abandons the pending call described by invokeParam.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val type =
            PermissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults)

        PermissionManager.handlePermissionsResult(this, type, invokeParam, this)
    }

    /**
     * Called through the proxy built in getTakePhoto before a photo action runs. It returns the
     * permission state for the requested method. When that state is WAIT, the system dialog is
     * showing and the call parameters are kept until onRequestPermissionsResult.
     */
    override fun invoke(invokeParam: InvokeParam?): PermissionManager.TPermissionType {
        val type = PermissionManager.checkPermission(
            TContextWrap.of(
                this
            ), invokeParam!!.getMethod()
        )

        if (PermissionManager.TPermissionType.WAIT.equals(type)){
            this.invokeParam = invokeParam
        }
        return type
    }


    /**
     * Forwards camera and gallery results to TakePhoto first; the library then reports through
     * takeSuccess, takeFail or takeCancel.
     */
    override  fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        getTakePhoto().onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)

    }

    /**
     * Lets TakePhoto store its pending-capture state, which is restored by the
     * getTakePhoto().onCreate call at the start of onCreate.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        getTakePhoto().onSaveInstanceState(outState)
        super.onSaveInstanceState(outState)

    }
}
