/*
 * Shows either a remote page or an inline HTML policy text in a WebView, with an optional
 * accept/refuse policy panel under it. newInstance packs the inputs into fragment arguments.
 * onActivityCreated reads them, sets up the toolbar and policy controls, and calls initWebView to
 * install the JavaScript bridge and the chrome and navigation clients. onResume then clears the
 * WebView and loads the content. The navigation client routes every link itself and shares
 * redirect, loadingFinished and overridedUrl with onPageFinished to decide when the progress views
 * may be hidden. WebViewLiveData.closeSelf lets other code close the screen.
 */
package com.garrorel.app.components.web

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.MutableLiveData

import com.garrorel.app.R
import com.garrorel.app.YandexMetrics
import com.garrorel.app.components.auth.AuthEvents
import com.garrorel.app.components.profile.UserProfilePage
import com.garrorel.app.core.BaseScreen
import com.garrorel.app.extentions.clearCookies
import com.garrorel.app.extentions.gone
import com.garrorel.app.extentions.visible
import com.garrorel.app.utils.AppStorage
import com.garrorel.app.utils.Translater

class WebViewScreen : BaseScreen() {
    /**
     * Set by shouldOverrideUrlLoading when a new navigation starts before the previous one
     * finished, so the next onPageFinished skips hiding the progress once and resets it.
     */
    var redirect = false
    /**
     * Cleared on each page start or intercepted link, and set again only when onPageFinished
     * accepts the finished URL.
     */
    var loadingFinished = true
    private var text: String? = null
    private var title: String? = null
    private var url: String? = null
    /**
     * Last URL intercepted by shouldOverrideUrlLoading; onPageFinished hides the progress only for
     * this URL, or for any URL while it is still null.
     */
    private var overridedUrl: String? = null
    private var version: String? = null
    private var args: String? = null
    /**
     * Toggled by onClickListener; the accept button is enabled only while this is true.
     */
    private var allowPolicy = false
    /**
     * Turned on only when args splits into exactly five parts.
     */
    private var bPoliceMode: Boolean = false
    /**
     * h1 and h2 are HTML headers prepended to the inline text in onResume; while null, orEmpty
     * adds nothing.
     */
    private var h1: String? = null
    private var h2: String? = null

    /**
     * Built on first access; if the fragment has no context at that moment it stays null for the
     * fragment's lifetime, because lazy caches the result.
     */
    val storage : AppStorage? by lazy {
        context?.getSharedPreferences("Base", Context.MODE_PRIVATE)?.let {
            AppStorage(it)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        context?.let {
            Translater(it).setLocale()
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_webview, container, false)
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // With no arguments bundle, every one of these fields stays null.
        this.url = this.arguments?.getString(URL_KEY)
        this.title = this.arguments?.getString(SCREEN_TITLE)
        this.text = this.arguments?.getString(TEXT)
        this.version = this.arguments?.getString(VERSION)
        this.args = this.arguments?.getString(ARGS)
        // LiveData hands its current value to a new observer, so a true left over from an earlier
        // screen would close this one as soon as the observer below is registered.
        WebViewLiveData.closeSelf.value = false

        this.requireView().findViewById<TextView>(R.id.toolbarTitle).text = this.title
        this.requireView().findViewById<TextView>(R.id.toolbarTitle2).text = this.title

        // args: accept label;refuse label;policy text;header;subheader
        this.args?.split(";")?.let{
            if(it.size == 5){
                this.requireView().findViewById<Button>(R.id.btAccept).text = it[0]
                this.requireView().findViewById<Button>(R.id.btRefuse).text = it[1]
                this.requireView().findViewById<TextView>(R.id.policyText).text = it[2]
                bPoliceMode = true
                // The header and subheader parts are inserted into the HTML as given, without
                // escaping.
                h1 = "<div class=\"wrapSpoiler\"><p class=\"headSpoiler\"><strong>" + it[3] + "</strong></p></div>"
                h2 = "<div class=\"wrapSpoiler\"><p class=\"textSpoiler\"><strong>" + it[4] + "</strong></p></div>"
            }
        }


        this.requireView().findViewById<FrameLayout>(R.id.toolbarWeb).setBackgroundResource(UserProfilePage.toolbarColor)
        this.requireView().findViewById<ImageView>(R.id.backButtonSupportMessage).setOnClickListener {
            closeSelf()
        }

        setClosable(true)
        // Bound to viewLifecycleOwner, so the observer is dropped when the view is destroyed.
        WebViewLiveData.closeSelf.observe(viewLifecycleOwner) {
            if (it){
                closeSelf()
            }
        }
        this.requireView().findViewById<ImageView>(R.id.backButtonSupportMessage).visible()
        if (this.storage!=null && this.storage!!.alertDialogBackArrow){
            this.requireView().findViewById<ImageView>(R.id.backButtonSupportMessage).visible()
            this.storage?.alertDialogBackArrow
        }

        // In policy mode the content is local, so the spinner is hidden at once and the policy
        // panel is shown.
        if (bPoliceMode) {
            this.requireView().findViewById<ProgressBar>(R.id.progressView).gone()
            this.requireView().findViewById<ConstraintLayout>(R.id.policyLayout).visibility = View.VISIBLE
        }
        this.requireView().findViewById<TextView>(R.id.toolbarTitle).gone()
        this.requireView().findViewById<TextView>(R.id.toolbarTitle2).visible()
        this.requireView().findViewById<Button>(R.id.btAccept).setOnClickListener{
            // Requires the version argument to be set whenever this button can be tapped.
            eventManager.dispatch(AuthEvents.PolicyAccept(this.version!!))
        }
        this.requireView().findViewById<Button>(R.id.btRefuse).setOnClickListener{
            eventManager.dispatch(AuthEvents.Logout())
        }
        // The text and the radio image flip the same allowPolicy state.
        this.requireView().findViewById<TextView>(R.id.policyText).setOnClickListener{ onClickListener() }
        this.requireView().findViewById<ImageView>(R.id.policyImage).setOnClickListener{ onClickListener() }

        // onActivityCreated runs before onResume, so the bridge and clients are installed before
        // any content loads.
        initWebView()
    }

    /**
     * Exposed to page scripts under the name ios_click_mail by initWebView; showToast can then be
     * called from JavaScript.
     */
    class JavaScriptInterface(var mContext: Context) {
        @JavascriptInterface
        fun showToast(toast: String?) {
            Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show()
        }
    }

    // Swallows all JavaScript dialogs
    private class WCClient : WebChromeClient() {

        override fun onJsAlert(
            view: WebView?,
            url: String?,
            message: String?,
            result: JsResult?
        ): Boolean {
            // Confirming lets the script continue as if OK had been pressed, and returning true
            // stops WebView from showing its own dialog.
            result?.confirm()
            return true
        }

        override fun onJsConfirm(
            view: WebView?,
            url: String?,
            message: String?,
            result: JsResult?
        ): Boolean {
            // Cancelling makes the page's confirm() return false.
            result?.cancel()
            return true
        }

        override fun onJsPrompt(
            view: WebView?,
            url: String?,
            message: String?,
            defaultValue: String?,
            result: JsPromptResult?
        ): Boolean {
            // Cancelling makes the page's prompt() return null.
            result?.cancel()
            return true
        }
    }

    @SuppressLint("JavascriptInterface")
    override fun onResume() {
        super.onResume()

        // Inline HTML is used only when there is no URL and both text and version are present.
        // Example: url null, text "<p>Terms</p>", version "3" loads h1 + h2 + text. If url is also
        // null, nothing is loaded.
        if (url.isNullOrEmpty() && !text.isNullOrEmpty() && !version.isNullOrEmpty()) {

            requireView().findViewById<WebView>(R.id.webView).apply {
                // Cache, history and cookies are cleared on every resume, so each return to the
                // screen starts from a fresh load.
                clearCache(true)
                clearHistory()
                clearCookies(requireContext())
                this.loadData(
                    h1.orEmpty().plus(h2.orEmpty()).plus(text),
                    "text/html; charset=utf-8", "UTF-8"
                )
            }
        } else {
            url?.let {
                requireView().findViewById<WebView>(R.id.webView).apply {
                    clearCache(true)
                    clearHistory()
                    clearCookies(requireContext())
                    addJavascriptInterface(this, "Android")
                    // The first request carries the stored access token, which may be null if
                    // storage is missing.
                    loadUrl(
                        it,
                        hashMapOf(
                            Pair("SystemOS", "Android"),
                            Pair("X-Access-Token",storage?.mobileAccessToken)
                        )
                    )
                }
            }
        }
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        // onResume runs after this and loads the URL or text again.
        savedInstanceState?.let {
            requireView().findViewById<WebView>(R.id.webView).restoreState(it)
        }
    }

    /**
     * Flips the consent state and restyles the accept button to match.
     */
    private fun onClickListener(){
        allowPolicy = !allowPolicy
        if (allowPolicy) {
            this.requireView().findViewById<ImageView>(R.id.policyImage).setImageDrawable(requireContext().getDrawable(R.drawable.radio_on))
            this.requireView().findViewById<Button>(R.id.btAccept).setBackgroundColor(resources.getColor(R.color.colorPrimaryRed))
            this.requireView().findViewById<Button>(R.id.btAccept).isEnabled = true
        } else {
            this.requireView().findViewById<ImageView>(R.id.policyImage).setImageDrawable(requireContext().getDrawable(R.drawable.radio_off))
            this.requireView().findViewById<Button>(R.id.btAccept).setBackgroundColor(resources.getColor(R.color.profile_index_color_heads_branches))
            this.requireView().findViewById<Button>(R.id.btAccept).isEnabled = false
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        requireView().findViewById<WebView>(R.id.webView).saveState(outState)
        super.onSaveInstanceState(outState)
    }

    companion object {
        private const val URL_KEY = "url"
        private const val SCREEN_TITLE = "screen_title"
        private const val TEXT = "text"
        private const val VERSION = "version"
        private const val ARGS = "args"

        /**
         * args is always written, even when null; the other values are written only when non-null,
         * so onActivityCreated reads missing keys as null.
         */
        fun newInstance(
            url: String?,
            title: String?,
            text: String?,
            version: String?,
            args: String?
        ): WebViewScreen = WebViewScreen().apply {
            arguments = Bundle().apply {
                url?.let { putString(URL_KEY, it) }
                title?.let { putString(SCREEN_TITLE, it) }
                putString(ARGS, args)
                version?.let { putString(VERSION, it) }
                text?.let { putString(TEXT, it) }

            }
        }
    }

    private fun isSameOrigin(target: String): Boolean {
        val base = this.url?.let { Uri.parse(it) } ?: return false
        val link = Uri.parse(target)
        val baseHost = base.host ?: return false
        return baseHost.equals(link.host, ignoreCase = true) &&
            base.scheme.equals(link.scheme, ignoreCase = true)
    }

    @SuppressLint("ClickableViewAccessibility", "JavascriptInterface")
    private fun initWebView() {

        this.requireView().findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true
        this.requireView().findViewById<WebView>(R.id.webView).settings.domStorageEnabled = true
        this.requireView().findViewById<WebView>(R.id.webView).addJavascriptInterface(
            JavaScriptInterface(requireContext()),
            "ios_click_mail"
        )

        this.requireView().findViewById<WebView>(R.id.webView).webChromeClient = WCClient()
        this.requireView().findViewById<WebView>(R.id.webView).webViewClient = object : WebViewClient() {

            @Suppress("DEPRECATION")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {

                // The method always returns true, so WebView never follows a link by itself; each
                // link is either handed to another app or reloaded here with explicit headers.
                overridedUrl = url
                if (!loadingFinished) {
                    redirect = true
                }

                loadingFinished = false
                // These are substring checks, so order decides: a URL containing "events.example"
                // goes to an external viewer even if it also contains "mailto:".
                if (url.contains("events.example")) {
                    Intent(Intent.ACTION_VIEW)
                        .apply {
                            data = Uri.parse(url)
                            YandexMetrics.calendarLinkGo(storage?.deviceImei, url)
                        }.also {
                            // When no app can handle the intent, the failure is ignored and the
                            // WebView stays on the current page.
                            try { context?.startActivity(it) } catch (e: ActivityNotFoundException) {}
                        }
                }else {

                    // mailto links open a mail app through ACTION_SENDTO; a missing app is
                    // ignored.
                    if (url.contains("mailto:"))
                        try { startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse(url))) } catch (e: ActivityNotFoundException) {}
                    else if (url.contains("tel:")) {
                        Intent(Intent.ACTION_DIAL).apply {
                            data = Uri.parse(url)
                        }.also {
                            try { startActivity(it) } catch (e: ActivityNotFoundException) {}
                        }
                    } else if (isSameOrigin(url)) {
                        view.loadUrl(
                            url,
                            hashMapOf(
                                Pair("SystemOS", "Android"),
                                Pair("X-Access-Token",storage?.mobileAccessToken)
                            )
                        )
                    } else {
                        view.loadUrl(
                            url,
                            hashMapOf(
                                Pair("SystemOS", "Android")
                            )
                        )
                    }
                }
                return true
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // Marks a load in progress, so a link intercepted before the finish is treated as
                // a redirect.
                loadingFinished = false
            }

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                // Add page margins in policy mode
                if (bPoliceMode) {
                    // Runs after every finished page in policy mode, setting 6% side and top
                    // margins and a 60% bottom margin.
                    view.loadUrl("javascript:document.body.style.marginLeft=\"6%\";javascript:document.body.style.marginRight=\"6%\";javascript:document.body.style.marginTop=\"6%\";javascript:document.body.style.marginBottom=\"60%\"; void 0")
                }
                // Hide the progress only when the final, non-redirected page has loaded
                if (!redirect) {
                    // Example: the first load has overridedUrl null, so the progress is hidden.
                    // After a tap on link X, it is hidden only when the finished URL equals X.
                    if (overridedUrl == null || overridedUrl.equals(url)) {
                        loadingFinished = true
                        // The isResumed check keeps requireView from being called when the
                        // fragment is not resumed.
                        if (isResumed) {
                            requireView().findViewById<ProgressBar>(R.id.progressView).gone()
                            requireView().findViewById<TextView>(R.id.loadingView).gone()
                        }
                    }
                } else {
                    redirect = false
                }
            }
        }
    }
    /**
     * A single object shared by every WebViewScreen; setting closeSelf to true closes whichever
     * screen is observing it.
     */
    object WebViewLiveData {
       val closeSelf              : MutableLiveData<Boolean>
               = MutableLiveData()
    }
}
