/*
 * Removes every WebView cookie, with asynchronous removal plus flush on API 22 and up and the
 * older sync-manager sequence below that.
 */
@file:JvmName("WebViewKt")

package com.garrorel.app.extentions

import android.content.Context
import android.os.Build
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.WebView

fun WebView.clearCookies(context: Context?) {
    when {
        Build.VERSION.SDK_INT >= 22 -> {
            // A null callback leaves completion unreported; flush then persists the cleared store.
            CookieManager.getInstance().removeAllCookies(null)
            CookieManager.getInstance().flush()
        }
        else -> {
            // Without a context, the pre-22 path does nothing.
            if (context != null) {
                val cookieSyncManager: CookieSyncManager = CookieSyncManager.createInstance(context)
                cookieSyncManager.startSync()
                val cookieManager: CookieManager = CookieManager.getInstance()
                cookieManager.removeAllCookie()
                cookieManager.removeSessionCookie()
                cookieSyncManager.stopSync()
                cookieSyncManager.sync()
            }
        }
    }
}
