/*
 * Lets the user choose the device's voice prompt language, Chinese or English, and marks the
 * current choice with one of two check images. onCreate reads the current language from the shared
 * ConnectManager and shows the matching image. viewClick switches the image at once, sends the new
 * language to ConnectManager and shows a toast from its callback.
 */
package com.pelrinex.brainlinktune

import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Toast

import com.pelrinex.brainlinktune.manager.AudioLanguage
import com.pelrinex.brainlinktune.manager.ConnectManager

class AudioActivity : TuneBaseActivity() {
    lateinit var zhImageView: ImageView
    lateinit var enImageView: ImageView
    val connectManager = ConnectManager.getInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_audio)
        zhImageView = findViewById(R.id.zh_image)
        enImageView = findViewById(R.id.en_image)
        val language = connectManager.getLanguage()
        // A language other than these two leaves both images as the layout defines them.
        when (language) {
            AudioLanguage.CHINESE -> {
                zhImageView.visibility = View.VISIBLE
            }
            AudioLanguage.ENGLISH -> {
                enImageView.visibility = View.VISIBLE
            }
        }

        findViewById<ImageButton>(R.id.back_btn).setOnClickListener {
            finish()
        }
    }

    /**
     * Both images are hidden first so that only one stays shown. A view tagged "1" selects
     * Chinese; any other tag, or a null view, selects English. The image changes before the
     * callback confirms the setting.
     */
    fun viewClick(view: View?) {
        zhImageView.visibility = View.GONE
        enImageView.visibility = View.GONE
        if (view?.tag == "1") {
            zhImageView.visibility = View.VISIBLE

            connectManager.setLanguage(AudioLanguage.CHINESE) {
                Toast.makeText(this@AudioActivity, "设置成功", Toast.LENGTH_SHORT).show()
            }
        } else {
            enImageView.visibility = View.VISIBLE
            connectManager.setLanguage(AudioLanguage.ENGLISH) {
                Toast.makeText(this@AudioActivity, "Set up successfully", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
