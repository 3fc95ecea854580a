/*
 * Shows a remote document, whose URL arrives as an intent extra, inside an embedded viewer page.
 * onCreate hands the extra to openFile, which sets up the WebView, clears cache, history and
 * cookies, then loads the page; with no extra the view stays empty.
 */
package com.garrorel.app

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import com.garrorel.app.extentions.clearCookies
import kotlin.system.exitProcess

class WebViewActivity : Activity() {
    companion object {
        /**
         * Intent extra key for the document URL.
         */
        const val url = "URL"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)
        intent.getStringExtra(url)?.let { openFile(it) }
    }

    private fun openFile(url: String) {
        // Percent-encoding keeps the document URL's own query characters inside the url parameter.
        val viewerUrl = "https://docs.google.com/viewer?embedded=true&url=${Uri.encode(url)}"
        findViewById<WebView>(R.id.webView)
            .apply {
                webViewClient = WebViewActivity.AppWebViewClients()
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                settings.allowFileAccess = false
                settings.allowContentAccess = false
                settings.allowFileAccessFromFileURLs = false
                settings.allowUniversalAccessFromFileURLs = false
                settings.builtInZoomControls = true
                clearCache(true)
                clearHistory()
                clearCookies(this@WebViewActivity)

                loadUrl(viewerUrl)
            }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finishAndRemoveTask()
        // Ends the whole process, not just this screen, once the task is removed.
        exitProcess(0)
    }

    class AppWebViewClients : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView,
            url: String): Boolean {
            view.loadUrl(url)
            return true
        }
    }
}
