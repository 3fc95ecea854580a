/*
 * Shows the cart as a web page inside a WebView and keeps the cart count current while the page is
 * visible. onViewCreated requests the quantity, starts a one-minute timer that repeats that
 * request, sets up the WebView and loads the basket URL for the stored country and language, with
 * the access token sent as a header. The WebViewClient keeps every navigation inside the WebView
 * and hides the progress bar once a page finishes without a redirect. onPause and onDestroy stop
 * the timer, onResume starts it again if none is running, and a RegionReceived event reloads the
 * page.
 */
package com.garrorel.app.components.catalog.cart

import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.ProgressBar
import com.garrorel.app.R
import com.garrorel.app.YandexMetrics
import com.garrorel.app.components.main.MainEvents
import com.garrorel.app.components.main.MainPage
import com.garrorel.app.components.regions.RegionEvents
import com.garrorel.app.core.CoreEvents
import com.garrorel.app.core.events.EventBus
import com.garrorel.app.extentions.clearCookies
import com.garrorel.app.extentions.invisible
import com.garrorel.app.extentions.visible
import com.garrorel.app.utils.AppStorage
import com.garrorel.app.utils.Translater
import java.util.Locale
import java.util.Timer
import kotlin.concurrent.timer

class CartPage() : MainPage() {
    /**
     * Set when shouldOverrideUrlLoading takes over a navigation and cleared at the next
     * onPageStarted; onPageFinished hides the progress bar only while it is false.
     */
    private var isRedirected = false
    var timer: Timer? = null;
    /**
     * Built on first use from the "Base" shared preferences. If there is no context at that moment
     * it is null, and because lazy caches the result, it then stays null.
     */
    val storage: AppStorage? by lazy {
        context?.let {
            AppStorage(it.getSharedPreferences("Base", 0))
        }
    }

    /**
     * Filled once in onViewCreated, so the token sent is the one stored at that moment until the
     * view is created again.
     */
    var headers: HashMap<String, String?> = HashMap()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_cart, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        eventManager.dispatch(CartEvents.GetQuantityProducts())

        // Refresh the cart quantity once a minute
        timer = timer("timer", daemon = false, initialDelay = 0, period = 60000) {
            eventManager.dispatch(CartEvents.GetQuantityProducts())
        }

        eventManager.listen(CoreEvents.RefreshData::class.java)
        eventManager.listen(CartEvents.DataLoaded::class.java)
        eventManager.listen(RegionEvents.RegionReceived::class.java)

        configureWebView()
        headers = hashMapOf(
            "SystemOS" to "Android",
            "X-Access-Token" to storage?.mobileAccessToken
        )
        requireView().findViewById<ImageView>(R.id.back)?.setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(p0: View?) {
                eventManager.dispatch(MainEvents.ClosePage())
            }
        })

        requireView().findViewById<ProgressBar>(R.id.progress_indicator)?.visible()
        // An empty id is reported when storage is unavailable.
        YandexMetrics.cartScreen(storage?.deviceImei ?: "")
        reload()
    }

    override fun handleEvents(event: EventBus.Event) {
        when (event) {
            is RegionEvents.RegionReceived -> {
                reload()
                return
            }
        }
    }

    /**
     * Cancelling the timer and setting it to null lets onResume see that none is running and start
     * a new one.
     */
    private fun killTimer() {
        timer?.cancel()
        timer = null
        Runtime.getRuntime().gc()

    }

    private fun reload() {
        context?.let {
            Translater(it).setLocale()
        }

        val url: String =
            "https://" + storage?.countryId?.lowercase(Locale.getDefault()) + ".coral.club/restApi/" + "webview/basket/" + "?language=" + storage?.langId

        val webView: WebView? = requireView().findViewById(R.id.webview)
        // Cache, history and cookies are cleared before every load, so each reload starts without
        // cached pages, back history or cookies.
        webView?.clearCache(true)
        webView?.clearHistory()
        webView?.clearCookies(requireContext())
        webView?.loadUrl(url, headers)
        Log.i("W13", url)
        Log.i("W13", headers.keys.toString())
    }

    private fun configureWebView() {
        val webView: WebView? = requireView().findViewById(R.id.webview)
        webView?.settings?.domStorageEnabled = true
        webView?.settings?.javaScriptEnabled = true
        webView?.webViewClient = object : WebViewClient() {
            // Returns true for every URL, so the WebView never follows a link by itself and the
            // URL is loaded again here. Only a host equal to the country cart host, such as
            // "ru.coral.club", gets the headers, so the token goes only to that host.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                val cartHost = storage?.countryId?.lowercase(Locale.getDefault()) + ".coral.club"
                if (Uri.parse(url!!).host == cartHost) {
                    requireView().findViewById<WebView>(R.id.webview)?.loadUrl(url, headers)
                } else {
                    requireView().findViewById<WebView>(R.id.webview)?.loadUrl(url)
                }
                isRedirected = true
                return true
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                isRedirected = false
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)

                if (!isRedirected) {
                    // The check runs only while the fragment is resumed, so the view exists when
                    // requireView is called.
                    if (isResumed) {
                        requireView().findViewById<ProgressBar>(R.id.progress_indicator)?.invisible()
                    }
                }
            }
        }
        webView?.webChromeClient = object : WebChromeClient() {}
    }

    override fun onDestroy() {
        super.onDestroy()
        killTimer()
    }

    override fun onPause() {
        super.onPause()
        killTimer()
    }

    override fun onResume() {
        super.onResume()
        // On the first resume onViewCreated has already started a timer, so this check only
        // restarts one after onPause has cleared it.
        if (timer == null) {
            timer = timer("timer", daemon = false, initialDelay = 0, period = 60000) {
                eventManager.dispatch(CartEvents.GetQuantityProducts())
            }
        }
    }

}
