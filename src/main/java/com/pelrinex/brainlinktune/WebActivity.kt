package com.pelrinex.brainlinktune

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.TextView

/**
 * Shows one web page under the title given in "webTitle". Without a "url" extra the backend's
 * feedback page is shown.
 */
open class WebActivity : TuneBaseActivity() {
    lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web)

        findViewById<ImageButton>(R.id.back_btn).setOnClickListener {
            finish()
        }
        findViewById<TextView>(R.id.web_title).text = intent.getStringExtra("webTitle")

        webView = findViewById(R.id.webview)
        webView.settings.javaScriptEnabled = true
        // Links open inside this screen.
        webView.webViewClient = WebViewClient()
        webView.loadUrl(pageUrl())
    }

    open fun pageUrl(): String = intent.getStringExtra("url")
        ?: (NetworkManager.instance.baseURLString + "/h5/feedback")
}
