package com.pelrinex.brainlinktune

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton

import com.pelrinex.brainlinktune.model.UserController

/**
 * The backend's detail page of one training ("trainId", "type"), asked for with the user's token.
 */
class DetailWebActivity : TuneBaseActivity() {
    lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web)

        findViewById<ImageButton>(R.id.back_btn).setOnClickListener {
            finish()
        }

        val trainId = intent.getIntExtra("trainId", 0)
        val type = intent.getIntExtra("type", 0)
        val token = UserController.globalUser()?.token

        webView = findViewById(R.id.webview)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = WebViewClient()
        webView.loadUrl(NetworkManager.instance.baseURLString +
                "/h5/detail?trainId=$trainId&type=$type&token=$token")
    }
}
