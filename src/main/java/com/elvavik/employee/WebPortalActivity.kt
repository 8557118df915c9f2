/*
 * Shows the HRM server's web portal in a WebView, at the server's base URL, with the session token
 * sent as the Authorization header.
 */
package com.elvavik.employee

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity

class WebPortalActivity : AppCompatActivity() {
    lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = WebViewClient()
        setContentView(webView)
        webView.loadUrl(ApiClient.getBaseUrl(this), mapOf("Authorization" to "Bearer ${ApiClient.getToken(this)}"))
    }
}
