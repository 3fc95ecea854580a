/*
 * Hosts the app's screens as controllers and steers start-up through region, session and login
 * checks that run as events on the event bus. On start it subscribes to core events, starts helper
 * controllers and asks for a region check, and the answers lead to the regions, registration,
 * login or main screen. Incoming intents are read as registration, shop or login links or as push
 * taps, and a tap that launched the app has its action held until the main screen opens. It also
 * binds a location service, relays its broadcasts while resumed, and uses stored times to refresh
 * data or ask for a fingerprint again.
 */
package com.garrorel.app

import android.Manifest
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.SystemClock
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import co.infinum.goldfinger.Goldfinger
import com.garrorel.app.backend.BackendInfo
import com.garrorel.app.components.alerts.AlertController
import com.garrorel.app.components.auth.AuthController
import com.garrorel.app.components.auth.AuthEvents
import com.garrorel.app.components.catalog.CatalogEvents
import com.garrorel.app.components.catalog.available.AvailableController
import com.garrorel.app.components.catalog.cart.CartController
import com.garrorel.app.components.catalog.product.CatalogProduct
import com.garrorel.app.components.contacts.ContactsController
import com.garrorel.app.components.errors.ErrorController
import com.garrorel.app.components.feature.FeatureController
import com.garrorel.app.components.feature.FeatureEvents
import com.garrorel.app.components.loader.LoaderController
import com.garrorel.app.components.loader.LoaderEvents
import com.garrorel.app.components.main.MainController
import com.garrorel.app.components.main.MainEvents
import com.garrorel.app.components.notifications.NotificationsController
import com.garrorel.app.components.orders.detail.DetailOrderController
import com.garrorel.app.components.profile.UserProfileEvents
import com.garrorel.app.components.reg.RegController
import com.garrorel.app.components.reg.RegEvents
import com.garrorel.app.components.regions.RegionController
import com.garrorel.app.components.regions.RegionEvents
import com.garrorel.app.components.settings.notifications.NotificationsSettingsEvents
import com.garrorel.app.components.shop.ShopController
import com.garrorel.app.components.web.WebEvents
import com.garrorel.app.components.web.WebViewController
import com.garrorel.app.core.BackendComponent
import com.garrorel.app.core.BaseActivity
import com.garrorel.app.core.BaseController
import com.garrorel.app.core.CoreEvents
import com.garrorel.app.core.events.EventBus
import com.garrorel.app.extentions.statusBarColorUpdate
import com.garrorel.app.extentions.visible
import com.garrorel.app.models.BottomMenuItem
import com.garrorel.app.models.data.AlertResponse
import com.garrorel.app.models.data.Notification
import com.garrorel.app.models.data.PrivacyResponse
import com.garrorel.app.models.data.logging.LogginInspector
import com.garrorel.app.utils.AppStorage
import com.garrorel.app.utils.Translater
import com.garrorel.app.utils.service.BackgroundService
import com.garrorel.app.utils.service.CoralLocationLiveData
import com.garrorel.app.utils.service.CoralLocationService
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.messaging.FirebaseMessaging
import io.sentry.Sentry
import io.sentry.android.AndroidSentryClientFactory
import timber.log.Timber

class MainActivity : BaseActivity() {

    /**
     * NOTIFICATION, NOTIFICATION_EVENT and NOTIFICATION_EVENT_ID are the extras keys read in
     * onNewIntent, and the path and query constants drive checkProductsDeeplink.
     */
    companion object {
        const val CHANNEL_ID = "Notifications channel"
        const val NOTIFICATION = "notification"
        const val NOTIFICATION_EVENT = "notificationEvent"
        const val NOTIFICATION_EVENT_ID = "notificationEventId"
        /**
         * CART_LINK also begins with PRODUCT_LINK, so checkProductsDeeplink must test the cart
         * path first or cart links would be read as product links.
         */
        private const val CART_LINK = "/shop/shop_basket.php"
        private const val PRODUCT_ID = "offer"
        private const val PRODUCT_LINK = "/shop/"
        /**
         * Milliseconds: 5 * 60 * 1000 = 300000. onStart compares this with the elapsedRealtime gap
         * since onStop.
         */
        private const val MAX_SLEEP_TIME = 5 * 60 * 1000 //5min

        /**
         * Set when a product should open once its data arrives, by a product link or a product or
         * promo push. openProductScreen clears it after one use. Because it lives in the companion
         * object, it outlives a single activity instance.
         */
        var needToShowProductScreen = false
    }

    private var goldfinger: Goldfinger? = null
    private var receiver: BroadcastReceiver? = null
    private var firebaseAnalytics: FirebaseAnalytics? = null
    /**
     * Set from CoreEvents.Authorized. When true, SendFCMToken sends the token only if storage says
     * it has not been sent yet.
     */
    private var isAuthorizedAutomatically = false
    /**
     * Filled by the Firebase token request in onCreate when that request completes. Until then it
     * is null, and updateFCMToken dispatches nothing.
     */
    private var firebaseFCMToken: String? = null

    private var backendInfo: BackendInfo? = null
    /**
     * Built on first access over the private "Base" shared preferences. It holds the flags,
     * timestamps and ids that the handlers below read and write.
     */
    val storage: AppStorage by lazy {
        val sharedPreferences = applicationContext.getSharedPreferences(
            "Base",
            Context.MODE_PRIVATE
        )
        AppStorage(sharedPreferences)
    }

    /**
     * Starts at construction time, so the first onStart after onCreate sees a gap near zero and
     * does not trigger RefreshData.
     */
    private var minimizeTime: Long = SystemClock.elapsedRealtime()
    /**
     * True until the first Unauthorized event. While it is true, checkUpdateSession goes through
     * AuthEvents.UpdateSession before opening the main screen; afterwards it opens the main screen
     * directly.
     */
    private var needToSendUpdateSessionEvent = true
    /**
     * Registered in onResume and unregistered in onPause, so location broadcasts are relayed only
     * while the activity is in the foreground.
     */
    private val locationReceiver = CoralLocationReceiver()

    private var locationService: CoralLocationService? = null

    /**
     * Binding is asynchronous. locationService and locationBound are set only once
     * onServiceConnected runs, so a safe call on locationService made right after bindService may
     * do nothing.
     */
    private val serviceConnection = object : ServiceConnection {

        override fun onServiceConnected(name: ComponentName, service: IBinder) {

            // The cast expects the bound service to return CoralLocationService.LocalBinder; any
            // other binder type throws ClassCastException here.
            val binder = service as CoralLocationService.LocalBinder
            locationService = binder.service
            locationBound = true

        }

        // Called when the connection is lost. Clearing locationBound keeps stopLocationService
        // from unbinding a connection that no longer exists.
        override fun onServiceDisconnected(name: ComponentName) {

            locationService = null
            locationBound = false

        }
    }
    private var locationBound: Boolean = false

    /**
     * Instance initialisation runs before onCreate, so the native library is loaded before
     * onCreate calls getAmplitudeAPIKey.
     */
    init {
        // Native library that provides the API keys
        System.loadLibrary("api-keys")
    }

    /**
     * Counts onNewIntent calls that were not taken as links. When onCreate forwards a launch
     * intent with extras, that intent gets the value 1, which sendNotificationAction treats
     * specially.
     */
    private var onNewIntentCounter: Int = 0

    private var view: View? = null
    /**
     * Builds a cancelable, top-aligned dialog from an AlertResponse. The type picks the icon, and
     * unknown types fall back to the info icon. Closing through the cross sets storage.alertDialog
     * to false, which stops the observer in onPostCreate from showing later alerts. When a link is
     * present, the subtitle is shown and a tap anywhere on the dialog view opens the link in the
     * web screen, after marking alertDialogBackArrow.
     */
    private fun showAlertDialog(alertResponse: AlertResponse?) {
        val builder =
            AlertDialog.Builder(
                this,
                R.style.CustomAlertDialog
            )
        view = layoutInflater.inflate(R.layout.dialog_alert, null)

        builder.setView(view)
        builder.setCancelable(true)
        val dialog = builder.create()

        val window: Window? = dialog.window
        window?.setGravity(Gravity.TOP)

        // With a null response the dialog still shows the layout's default text and icon, and the
        // cross gets no listener.
        if (alertResponse != null) {

            if (!alertResponse.text.isNullOrEmpty()) {
                view?.findViewById<TextView>(R.id.tvTitle)?.text = alertResponse.text
            }

            if (!alertResponse.type.isNullOrEmpty()) {
                val icon =
                    when (alertResponse.type) {
                        "info" -> R.drawable.ic_info_refresh
                        "warning" -> R.drawable.ic_warning
                        "success" -> R.drawable.ic_success
                        "danger" -> R.drawable.ic_danger
                        else -> R.drawable.ic_info_refresh
                    }
                view?.findViewById<ImageView>(R.id.ivInfo)?.setImageResource(icon)
            }

            view?.findViewById<ImageView>(R.id.ivClose)?.setOnClickListener {
                dialog.dismiss()
                storage.alertDialog = false
            }

            if (!alertResponse.link.isNullOrEmpty()) {
                view?.findViewById<TextView>(R.id.tvSubTitle)?.visible()
                view?.setOnClickListener {
                    dialog.dismiss()
                    storage.alertDialogBackArrow = true
                    eventManager.dispatch(
                        WebEvents.OpenUrlScreen(
                            alertResponse.link ?: "",
                            alertResponse.text ?: ""
                        )
                    )
                }
            }


        }

        dialog.setCanceledOnTouchOutside(true)
        dialog.show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // No screen is restored from a saved state: the controllers build every screen on start,
        // with the arguments and parent controller that only they give.
        super.onCreate(null)

        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        backendInfo = CoralApp.instance.backend.info

        // Only a successful result is kept. updateFCMToken sends this value, and
        // OnNewTokenTriggered compares against it.
        FirebaseMessaging.getInstance().token.addOnCompleteListener(OnCompleteListener { task ->

            if (!task.isSuccessful) return@OnCompleteListener

            val token = task.result
            firebaseFCMToken = token

            Timber.d("FCM_TOKEN: %s", token)
        })

        Sentry.init("https://SENTRY_PUBLIC_KEY@sentry.example/15", AndroidSentryClientFactory(this.applicationContext))

        // The key comes from the native library loaded in init.
        LogginInspector.initAmplitude(this,getAmplitudeAPIKey())
        LogginInspector.logEvent("startEvent")

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)

        // A launch intent with extras, such as a tapped push, goes through the same parsing as
        // later intents. It becomes onNewIntentCounter 1, so its action can be held until the main
        // screen opens.
        if (intent.extras != null)
            onNewIntent(intent)

        Translater(baseContext).setLocale()

        YandexMetrics.homeSuccess(storage.deviceImei)

        // Binding starts here without any permission check; location updates are requested later
        // through CoreEvents.StartLocationService.
        startLocationService()

    }

    /**
     * Returns the intent used. BIND_AUTO_CREATE creates the service if needed and keeps it alive
     * while it is bound.
     */
    private fun startLocationService() =
        Intent(this, CoralLocationService::class.java).also { intent ->
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
        }

    /**
     * Unbinds only after onServiceConnected has reported a connection. A second call, or a call
     * before the connection is up, does nothing.
     */
    private fun stopLocationService() {
        if (locationBound) {
            unbindService(serviceConnection)
            locationBound = false
        }
    }

    /**
     * Registers this activity for the events handled in handleEvents, starts the always-present
     * helper controllers, then shows the loader and asks for the region check whose answer drives
     * the rest of start-up. It runs from onPostCreate, and again from onResume when
     * storage.moveToBackTask is set.
     */
    private fun subscribeEvents() {
        eventManager.run {
            listen(RegionEvents.CheckRegionResult::class.java)
            listen(RegionEvents.RegionReceived::class.java)
            listen(CoreEvents.Authorized::class.java)
            listen(CoreEvents.Unauthorized::class.java)
            listen(CoreEvents.RequestPermission::class.java)
            listen(CoreEvents.CheckPermission::class.java)
            listen(CoreEvents.UseFingerprint::class.java)
            listen(CatalogEvents.ProductInfoLoaded::class.java)
            listen(CatalogEvents.ErrorLoadProduct::class.java)
            listen(NotificationsSettingsEvents.UpdateFCMTokenRequest::class.java)
            listen(NotificationsSettingsEvents.SendFCMToken::class.java)
            listen(NotificationsSettingsEvents.OnNewTokenTriggered::class.java)
            listen(AuthEvents.Logout::class.java)
            listen(CoreEvents.StartLocationService::class.java)
            listen(CoreEvents.CheckDeeplink::class.java)
            listen(WebEvents.OpenUrlScreen::class.java)
            listen(CoreEvents.OpenMainComponent::class.java)
            listen(RegEvents.DeeplinkProcessed::class.java)
            listen(CoreEvents.StopLocationService::class.java)
            listen(CoreEvents.CheckCatalogPush::class.java)

            controllerManager.startController(AlertController::class.java.name)

            controllerManager.startController(AvailableController::class.java.name)

            controllerManager.startController(ErrorController::class.java.name)

            controllerManager.startController(ContactsController::class.java.name)

            controllerManager.startController(LoaderController::class.java.name)

            controllerManager.startController(ShopController::class.java.name)

            controllerManager.startController(CartController::class.java.name)

            controllerManager.startController(WebViewController::class.java.name)

            controllerManager.startController(FeatureController::class.java.name)

            // The loader goes up before CheckRegion because the region and auth handlers stop it
            // once a screen has been chosen.
            eventManager.dispatch(LoaderEvents.StartLoader(this@MainActivity))

            eventManager.dispatch(RegionEvents.CheckRegion())
        }

    }

    /**
     * True while a registration link is being handled. It keeps the region and auth handlers from
     * switching screens or checking the session until RegEvents.DeeplinkProcessed or
     * CoreEvents.OpenMainComponent clears it.
     */
    private var openFromDeeplink: Boolean = false

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)

        CoralApp.instance.storage.openProductFromProfile = false
        // BackgroundService is started here and stopped in onDestroy.
        startService(Intent(applicationContext, BackgroundService::class.java))

        subscribeEvents()

        // A non-null colour updates the status bar and resets the window background to white.
        MainActivityLiveData.changeTitleBarColor.observe(this) {
            if (it != null) {
                statusBarColorUpdate(this, it)
                window.setBackgroundDrawableResource(R.color.white)
            }
        }

        // The flag is reset to false before the alert is dispatched, so each error posted to the
        // LiveData produces a single alert.
        MainActivityLiveData.internetConnectionError.observe(this) {
            if (it) {
                MainActivityLiveData.internetConnectionError.value = false
                eventManager.dispatch(
                    CoreEvents.ShowAlert(
                        title = getString(R.string.error_dialog_network_title),
                        text = getString(R.string.error_dialog_network_message),
                        positiveButton = getString(R.string.btn_ok)
                    )
                )
            }
        }

        // Alerts posted by PrivacyComponent.alert arrive here. One is shown only while
        // storage.alertDialog is true, and the dialog's close button sets it to false.
        CoralLocationLiveData.alertDialog.observe(this) {

            if (it != null && storage.alertDialog == true) {
                showAlertDialog(it)
            }
        }


    }

    /**
     * Set by openMainComponent. Until then, a notification action from the launch intent is stored
     * instead of dispatched, and a section push also triggers CategoriesLoad.
     */
    private var isAppOpen = false
    /**
     * Category id from a section push, kept until CoreEvents.CheckCatalogPush consumes it once.
     */
    private var catalogPush: String? = null

    /**
     * Created on first use, in the delayed step of the Authorized handler.
     */
    private val privacyComponent: PrivacyComponent by lazy { PrivacyComponent() }

    /**
     * Handles the events registered in subscribeEvents and passes any other event to BaseActivity.
     * CheckRegionResult either dispatches CheckSession or picks the regions or registration
     * screen. Authorized and Unauthorized then lead to the main screen, through
     * checkUpdateSession, or to the login screen.
     */
    override fun handleEvents(event: EventBus.Event) {
        when (event) {
            is CoreEvents.StartLocationService -> {
                // If the bind has not connected yet, locationService is still null and the safe
                // call skips requestLocationUpdates.
                startLocationService()
                locationService?.requestLocationUpdates()
            }
            is WebEvents.OpenUrlScreen -> {
                // Stopping the running web view first means each OpenUrlScreen builds a fresh
                // controller with the new url and title.
                controllerManager.stopController("CONTROLLER_WEB_VIEW")
                controllerManager.startController(
                    "CONTROLLER_WEB_VIEW",
                    data = mapOf("url" to event.url, "title" to event.title)
                )

            }
            is CoreEvents.StopLocationService -> {
                stopLocationService()
                locationService?.removeLocationUpdates()
            }
            is RegionEvents.CheckRegionResult -> {
                // Example: with no region and no open link, the regions screen is shown; with no
                // region while a registration link is open, the registration screen is shown. In
                // both cases the loader stops here because no session check follows.
                isRegionSet = event.isSet
                if (event.isSet) {
                    eventManager.dispatch(CoreEvents.CheckSession())
                } else {
                    if (!openFromDeeplink) {
                        controllerManager.transferControl("CONTROLLER_REGIONS")
                    } else {
                        controllerManager.transferControl("CONTROLLER_REG")
                    }
                    eventManager.dispatch(LoaderEvents.StopLoader(this))
                }
            }

            is RegionEvents.RegionReceived -> {
                updateActiveTime()
            }
            is CoreEvents.Authorized -> {
                isAuthorized = true
                // Kept for SendFCMToken, which sends an automatically authorized user's token only
                // once.
                isAuthorizedAutomatically = event.authorizedAutomatically

                if (!openFromDeeplink) {
                    checkUpdateSession()
                }

                // An empty recipient id defaults to storage.cc.
                if (storage.currentGroupRecipientMemberId.isEmpty()) {
                    storage.currentGroupRecipientMemberId = storage.cc
                }
                // After 2000 ms the profile and features are requested and the privacy policy is
                // checked. Handler() posts to the looper of the thread handling this event.
                Handler().postDelayed({
                    eventManager.dispatch(UserProfileEvents.RequestProfile())
                    eventManager.dispatch(FeatureEvents.RequestFeatures())

                    privacyComponent.policyCheck(this)
                }, 2000)
            }

            is CoreEvents.Unauthorized -> {
                // Logging out turns off fingerprint use and clears the recipient. It also turns
                // off the UpdateSession step, so later checkUpdateSession calls open the main
                // screen directly.
                isAuthorized = false
                needToSendUpdateSessionEvent = false
                storage.run {
                    activeFingerprint = false
                    askPermissionUseFingerPrint = false
                    currentGroupRecipientMemberId = ""
                }

                eventManager.dispatch(LoaderEvents.StopLoader(this))

                if (!openFromDeeplink) {
                    controllerManager.transferControl("CONTROLLER_AUTH")
                }
            }

            is CoreEvents.CheckPermission -> {
                // Reports only the current state and never shows the system dialog. Both answers
                // carry event.id so the requester can match them.
                val permissionGranted = ContextCompat.checkSelfPermission(
                    applicationContext,
                    event.permission
                ) == PackageManager.PERMISSION_GRANTED
                if (permissionGranted) {
                    eventManager.dispatch(CoreEvents.PermissionGranted(event.id))
                } else {
                    eventManager.dispatch(CoreEvents.PermissionDenied(event.id))
                }
            }
            is CoreEvents.RequestPermission -> {
                val permissionGranted = ContextCompat.checkSelfPermission(
                    applicationContext,
                    event.permission
                ) == PackageManager.PERMISSION_GRANTED
                if (permissionGranted) {
                    eventManager.dispatch(CoreEvents.PermissionGranted(event.id))
                } else {
                    // event.id is the request code, which onRequestPermissionsResult echoes back
                    // in PermissionGranted or PermissionDenied.
                    ActivityCompat.requestPermissions(
                        this,
                        arrayOf(event.permission),
                        event.id
                    )
                }
            }
            is CoreEvents.UseFingerprint -> {
                // Records that the user has been asked, and stores the choice that
                // checkAuthWithFingerprint reads on each resume.
                storage.askPermissionUseFingerPrint = true
                storage.activeFingerprint = event.use
            }
            is CatalogEvents.ProductInfoLoaded -> {
                // Both outcomes go through openProductScreen, so the loader stops whether or not
                // the product loaded.
                openProductScreen(event.product)
            }

            is CatalogEvents.ErrorLoadProduct -> {
                openProductScreen(null)
            }

            is NotificationsSettingsEvents.SendFCMToken -> {
                // Example: an automatically authorized user whose isFCMTokenWasSent is true sends
                // nothing, while a user who logged in by hand always sends the current token.
                // Either way nothing goes out while firebaseFCMToken is null.
                if (isAuthorizedAutomatically) {
                    if (storage.isFCMTokenWasSent.not()) {
                        updateFCMToken()
                    }
                } else {
                    updateFCMToken()
                }
            }
            is NotificationsSettingsEvents.OnNewTokenTriggered -> {
                // Only a changed token is stored and sent, and only while the user is authorized.
                if (isAuthorized && firebaseFCMToken != event.token) {
                    firebaseFCMToken = event.token
                    updateFCMToken()
                }
            }

            is AuthEvents.Logout -> {
                // Drops any notification action still waiting for the main screen, so it does not
                // run after logout.
                notificationActionCallback = null
            }

            is CoreEvents.CheckDeeplink -> {
                // Checks the activity's intent again for a cart or shop link.
                checkProductsDeeplink(intent)
            }
            is CoreEvents.CheckCatalogPush -> {
                // Consumed once: the id is cleared after dispatch, so later checks do nothing.
                if (catalogPush != null) {
                    eventManager.dispatch(CatalogEvents.CategoryFromPushSelected(catalogPush!!))
                    catalogPush = null
                }
            }
            is RegEvents.DeeplinkProcessed -> {
                // When registration finishes without a region, the regions screen comes next.
                if (!isRegionSet) {
                    controllerManager.transferControl("CONTROLLER_REGIONS")
                }
                openFromDeeplink = false
            }
            is CoreEvents.OpenMainComponent -> {
                // Clearing openFromDeeplink lets the later session and screen checks run again.
                openFromDeeplink = false
                //if user log out
                if (!isAuthorized) {
                    if (!isRegionSet) {
                        controllerManager.transferControl("CONTROLLER_REGIONS")
                    } else {
                        controllerManager.transferControl("CONTROLLER_AUTH")
                    }
                } else {
                    //if user log in
                    val loadControllerTag = controllerManager.activeControllerTag
                    // The loader is tied to the controller that is active at this moment, not to
                    // the activity.
                    eventManager.dispatch(LoaderEvents.StartLoader(loadControllerTag))
                    checkUpdateSession()
                }
            }

            else -> super.handleEvents(event)
        }
    }

    /**
     * Acts only when needToShowProductScreen was set by a product link or a product or promo push.
     * A loaded product opens its screen, a failed load (null) opens the placeholder screen, and
     * the flag is cleared so later loads open nothing. The activity loader is stopped in every
     * case.
     */
    private fun openProductScreen(offer: CatalogProduct?) {
        //If event opened after click notification to visible product screen and etc in other case leave dummy
        if (needToShowProductScreen) {
            eventManager.dispatch(LoaderEvents.StopProgressBar())
            if (offer != null)
                eventManager.dispatch(CatalogEvents.ProductSelected(offer))
            else {
                eventManager.dispatch(CatalogEvents.OpenProductDummy())
            }
            needToShowProductScreen = false
        }
        eventManager.dispatch(LoaderEvents.StopLoader(loaderCode = this))
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Only the first result is read, so an empty array from an interrupted request counts as
        // denied. Any grant, whatever its request code, also starts location updates.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // User interaction result
        if (grantResults.getOrNull(0) == PackageManager.PERMISSION_GRANTED) {
            eventManager.dispatch(CoreEvents.PermissionGranted(requestCode))
            eventManager.dispatch(CoreEvents.StartLocationService())
        } else {
            eventManager.dispatch(CoreEvents.PermissionDenied(requestCode))
        }
    }

    /**
     * Returns true when the path is a cart or shop link and its event has been dispatched, which
     * ends onNewIntent. Example: "/shop/shop_basket.php" shows the cart.
     */
    private fun checkProductsDeeplink(intent: Intent?): Boolean {

        //shop\basket deeplink handler
        if (intent?.data?.path?.startsWith(CART_LINK) == true) {
            eventManager.dispatch(CatalogEvents.ShowCart())
            return true
        }

        //product offer deeplink handler
        if (intent?.data?.path?.startsWith(PRODUCT_LINK) == true) {
            // Example: "/shop/x/y-7.html?offer=5" loads product "5". Without the offer parameter
            // it loads "y-7", the last path segment up to its first dot.
            val productID = intent.data?.getQueryParameter(PRODUCT_ID)

            val offerId = intent.data?.path?.substringAfterLast("/")?.substringBefore(".")
            // Set before dispatching so that openProductScreen acts when ProductInfoLoaded or
            // ErrorLoadProduct arrives.
            needToShowProductScreen = true
            eventManager.dispatch(MainEvents.MoveToMenuItem())
            eventManager.dispatch(CatalogEvents.ProductInfoLoad(productID ?: "$offerId"))
            return true
        }
        return false
    }

    /**
     * Accepts only a whole path made of a slash, digits and ".html", because matches needs a full
     * match. Example: "/123.html" gives adviser id "123" and opens the registration form with the
     * loader shown, while "/shop/123.html" does not match.
     */
    private fun checkRegDeeplink(intent: Intent?): Boolean {
        val regexPattern = Regex("/\\d+\\.html".trimIndent())

        if (intent?.data?.path?.matches(regexPattern) == true) {
            val adviserId = intent.data?.path?.substringAfter("/")?.substringBefore(".html")
            if (adviserId != null) {
                // Set first, so region and auth answers that arrive during registration do not
                // move away from the registration screen.
                openFromDeeplink = true

                storage.regConsultantId = adviserId
                eventManager.dispatch(LoaderEvents.StartLoader(this))
                controllerManager.transferControl("CONTROLLER_REG")
                eventManager.dispatch(RegEvents.OpenRegFormScreen)
                eventManager.dispatch(RegEvents.RequestAdviser(adviserId, this, true))
                return true
            }
        }
        return false
    }

    /**
     * Logs every extra key and value between separator lines.
     */
    private fun fetchAllParams(bundle: Bundle) {
        val keys = bundle.keySet()
        Log.i(
            MainActivity::class.java.simpleName + ":",
            "============================================================"
        )
        for (key in keys ?: emptyList()) {
            Log.i(MainActivity::class.java.simpleName + ":", "key: $key, value: ${bundle[key]}")
        }
        Log.i(
            MainActivity::class.java.simpleName + ":",
            "============================================================"
        )
    }

    /**
     * A notification action held until openMainComponent runs; that method or logout clears it.
     */
    private var notificationActionCallback: (() -> Unit)? = null

    /**
     * Links are checked first and end processing; otherwise the extras are scanned for push data.
     * The groups run in order: basket; promo, order or web; product; then section or title plus
     * body. Each matching group overwrites target and event, so the last match wins. Example:
     * event "order" with id "42" gives target "42", but added title and body extras turn it into
     * other_notification.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        if (checkRegDeeplink(intent)) return
        if (checkProductsDeeplink(intent)) return

        // Incremented only for intents that are not links, so the first such intent reaches
        // sendNotificationAction with the value 1.
        onNewIntentCounter++

        var target = ""
        var event = ""

        var notificationData: Notification? = null

        val code = intent?.data?.getQueryParameter("code") ?: ""

        intent?.let {
            // A Notification parcelable under NOTIFICATION marks the intent as other_notification
            // unless a later group overrides it.
            notificationData = it.extras?.getParcelable(NOTIFICATION)
            event = if (notificationData != null) "other_notification" else ""
            if (it.extras != null) {
                fetchAllParams(it.extras!!)
                //process intent for Basket push
                if (it.extras?.getString("event") ==
                    "basket"
                ) {
                    target = it.extras?.getString("id") ?: ""
                    event = "basket"
                    //process intent for notification from panel Basket
                } else if (it.extras?.getString(NOTIFICATION_EVENT) ==
                    "basket"
                ) {
                    target = it.extras?.getString(NOTIFICATION_EVENT_ID) ?: ""
                    event = "basket"
                }

                //process intent for Promo push
                if (it.extras?.getString("event") ==
                    "promo"
                ) {
                    target = it.extras?.getString("id") ?: ""
                    event = "promo"
                    //process intent for notification from panel Promo
                } else if (it.extras?.getString(NOTIFICATION_EVENT) ==
                    "promo"
                ) {
                    target = it.extras?.getString(NOTIFICATION_EVENT_ID) ?: ""
                    event = "promo"

                    // process intent for Order push
                } else if (it.extras?.getString("event") ==
                    "order"
                ) {
                    target = it.extras?.getString("id") ?: ""
                    event = "order"
                    // process intent for Order from panel Order
                } else if (it.extras?.getString(NOTIFICATION_EVENT) ==
                    "order"
                ) {
                    target = it.extras?.getString(NOTIFICATION_EVENT_ID) ?: ""
                    event = "order"

                    //process intent for Web push
                } else if (it.extras?.getString("event") ==
                    "web" &&
                    it.extras?.getString("target") != null
                ) {
                    target = it.extras?.getString("target") ?: ""
                    event = "web"
                    //process intent for notification from panel Web
                } else if (it.extras?.getString(NOTIFICATION_EVENT) ==
                    "web" &&
                    it.extras?.getString(NOTIFICATION_EVENT_ID) != null
                ) {
                    target = it.extras?.getString(NOTIFICATION_EVENT_ID) ?: ""
                    event = "web"
                }

                //process intent for Product push
                if (it.extras?.getString("event") ==
                    "product"
                ) {
                    target = it.extras?.getString("id") ?: ""
                    event = "product"
                    //process intent for notification from panel Product
                } else if (it.extras?.getString(NOTIFICATION_EVENT) ==
                    "product"
                ) {
                    target = it.extras?.getString(NOTIFICATION_EVENT_ID) ?: ""
                    event = "product"
                }

                //process intent for Section push
                if (it.extras?.getString("event") ==
                    "section" &&
                    it.extras?.getString("id") != null
                ) {
                    target = it.extras?.getString("id") ?: ""
                    event = "section"
                    //process intent for notification from panel Section
                } else if (it.extras?.getString(NOTIFICATION_EVENT) ==
                    "section" &&
                    it.extras?.getString(NOTIFICATION_EVENT_ID) != null
                ) {
                    target = it.extras?.getString(NOTIFICATION_EVENT_ID) ?: ""
                    event = "section"
                    //process intent for notification from panel Other Notifications
                } else if (it.extras?.getString("body") != null && it.extras?.getString("title") != null) {
                    // A push with only a title and body becomes a Notification built here, which
                    // replaces any parcelable one.
                    val title = it.extras?.getString("title") ?: ""
                    val message = it.extras?.getString("body") ?: ""
                    notificationData = Notification(title, message)
                    event = "other_notification"
                }
            }
        }

        //Process intent from deeplink when auth link was click
        if (code.isNotEmpty()) {
            // A login link's code is handled even when push extras are also present, and both may
            // run.
            controllerManager.transferControl("CONTROLLER_AUTH")
            eventManager.dispatch(AuthEvents.SetRestoreCode(code))
        }

        //Process intent from notification push
        if (event.isNotEmpty()) {
            // For other_notification, notificationData is set, either read from the parcelable or
            // built from the title and body.
            if (event == "other_notification") {
                Log.i(
                    "OTHER_NOTIFICATION",
                    notificationData!!.title.plus(" ${notificationData?.message}")
                )
            }
            when (event) {
                "basket" -> {
                    sendNotificationAction(
                        {
                            eventManager.dispatch(CatalogEvents.ShowCart())
                            controllerManager.startController("CONTROLLER_CART")
                        },
                        onNewIntentCounter
                    )
                }
                "product" -> {
                    sendNotificationAction(
                        {
                            needToShowProductScreen = true
                            eventManager.dispatch(CatalogEvents.ProductInfoLoad(target))
                            eventManager.dispatch(LoaderEvents.StartProgressBar())
                        },
                        onNewIntentCounter
                    )
                }
                "web" -> {
                    sendNotificationAction(
                        {
                            val uri = Uri.parse(target)
                            val scheme = uri.scheme
                            // Only http and https targets open, in a browsable activity in a new
                            // task; other schemes are ignored.
                            if (scheme.equals("http", ignoreCase = true) ||
                                scheme.equals("https", ignoreCase = true)
                            ) {
                                val intent = Intent(Intent.ACTION_VIEW)
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                intent.addCategory(Intent.CATEGORY_BROWSABLE)
                                intent.data = uri
                                startActivity(intent)
                            }
                        },
                        onNewIntentCounter
                    )
                }
                "order" -> {
                    sendNotificationAction(
                        {
                            // Stopping an open order detail first makes a second order push show
                            // the new order id rather than the old one.
                            if (controllerManager.activeControllerTag == "CONTROLLER_ORDER_DETAIL") {
                                controllerManager.stopController("CONTROLLER_ORDER_DETAIL")
                            }
                            controllerManager.startController(
                                "CONTROLLER_ORDER_DETAIL",
                                data = mapOf("orderId" to target)
                            )
                        },
                        onNewIntentCounter
                    )
                }
                "promo" -> {
                    sendNotificationAction(
                        {
                            needToShowProductScreen = true
                            eventManager.dispatch(CatalogEvents.ProductInfoLoad(target))
                            eventManager.dispatch(LoaderEvents.StartProgressBar())
                        },
                        onNewIntentCounter
                    )
                }
                "other_notification" -> {
                    sendNotificationAction(
                        {
                            // Stopping an open notifications controller first lets it be rebuilt
                            // around the newly picked notification.
                            if (controllerManager.activeControllerTag == "CONTROLLER_NOTIFICATIONS") {
                                controllerManager.stopController("CONTROLLER_NOTIFICATIONS")
                            }
                            controllerManager.startController(
                                "CONTROLLER_NOTIFICATIONS",
                                data = mapOf("pickedNotification" to notificationData!!)
                            )
                        },
                        onNewIntentCounter
                    )
                }
                "section" -> {
                    // The category is stored for CheckCatalogPush as well as sent in the action.
                    // Before the app is open, categories are requested at once.
                    catalogPush = target
                    if (!isAppOpen) {
                        eventManager.dispatch(CatalogEvents.CategoriesLoad())
                    }
                    sendNotificationAction(
                        {
                            eventManager.dispatch(MainEvents.MoveToMenuItem(BottomMenuItem.Type.CATALOG))
                            eventManager.dispatch(CatalogEvents.CategoryFromPushSelected(target))
                        },
                        onNewIntentCounter
                    )

                }
            }
        }
    }

    /**
     * Dispatches the stored token if there is one. Before the token request in onCreate succeeds,
     * it returns null and sends nothing.
     */
    private fun updateFCMToken() = firebaseFCMToken?.let {
        eventManager.dispatch(NotificationsSettingsEvents.UpdateFCMToken(it))
    }

    /**
     * Example: the launch intent (count 1), arriving before openMainComponent, stores its action,
     * and openMainComponent dispatches it once the main screen is shown. With count 1 after the
     * app is open, or on any later intent (count 2, 3 and so on), the action is dispatched at
     * once. Only one action is held, and a newer one replaces an older one.
     */
    private fun sendNotificationAction(action: () -> Unit, onNewIntentCounter: Int) {
        if (onNewIntentCounter != 1) {
            eventManager.dispatch(MainEvents.NotificationActionCallback(action = action))
        } else {
            if (isAppOpen) {
                eventManager.dispatch(MainEvents.NotificationActionCallback(action = action))
            } else {
                notificationActionCallback = action
            }
        }
    }

    /**
     * Builds controllers by tag and sends any tag not listed to BaseActivity. The order detail and
     * notifications controllers need map entries (orderId as String, pickedNotification as
     * Notification), which the actions in onNewIntent supply. A missing or wrongly typed entry
     * throws on the cast.
     */
    override fun createController(tag: String, data: Map<String, Any>): BaseController {
        return when {
            tag == AlertController::class.java.name -> AlertController()
            tag == "CONTROLLER_AVAILABLE" -> AvailableController()
            tag == ErrorController::class.java.name -> ErrorController()
            tag == ContactsController::class.java.name -> ContactsController()
            tag == LoaderController::class.java.name -> LoaderController()
            tag == ShopController::class.java.name -> ShopController()
            tag == FeatureController::class.java.name -> FeatureController()
            tag == "CONTROLLER_CART" -> CartController()
            tag == "CONTROLLER_MAIN" -> MainController()
            tag == "CONTROLLER_AUTH" -> AuthController()
            tag == "CONTROLLER_REG" -> RegController()
            tag == "CONTROLLER_REGIONS" -> RegionController()
            tag == "CONTROLLER_ORDER_DETAIL" -> DetailOrderController(
                data["orderId"] as String
            )
            tag == "CONTROLLER_NOTIFICATIONS" -> {
                NotificationsController().apply {
                    currentNotification = data["pickedNotification"] as Notification
                }
            }
            else -> super.createController(tag, data)
        }
    }

    /**
     * Reads the Location extra from the service's local broadcast and posts it to
     * rawLocationLiveData only when some location permission is granted. Broadcasts without a
     * location are ignored.
     */
    private class CoralLocationReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            val location = intent.getParcelableExtra<Location>(
                "com.google.android.gms.location.locationService.location"
            )
            if (location != null) {
                if (!isPermissionDenied(context!!)) {
                    CoralLocationLiveData.rawLocationLiveData.postValue(location)
                }
            }
        }

        /**
         * Counts as denied only when neither fine nor coarse location is granted, so either one is
         * enough.
         */
        fun isPermissionDenied(context: Context): Boolean {
            val permissionState = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            )

            val permissionCourseState = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
            return permissionState != PackageManager.PERMISSION_GRANTED && permissionCourseState != PackageManager.PERMISSION_GRANTED
        }
    }

    override fun onStop() {

        // Recorded before super so that onStart can measure how long the activity was not visible.
        minimizeTime = SystemClock.elapsedRealtime()

        super.onStop()
    }

    override fun onStart() {
        super.onStart()

        // Example: stopped at elapsedRealtime 1000000 and started at 1400000, the gap is 400000
        // ms, which is at least 300000, so data is refreshed; a two-minute absence is not.
        // elapsedRealtime keeps counting in deep sleep and ignores wall-clock changes.
        if (SystemClock.elapsedRealtime() - minimizeTime >= MAX_SLEEP_TIME) {
            eventManager.dispatch(CoreEvents.RefreshData())
        }
    }

    /**
     * A non-null goldfinger means a prompt is already running, so repeated resumes do not stack
     * prompts. Success checks the session unless a registration link is open. The negative button,
     * or an exception, turns off fingerprint login and logs out. Any other error only clears the
     * instance.
     */
    private fun checkFingerprint() {
        if (goldfinger != null) return
        val prompt = Goldfinger.PromptParams.Builder(this)
            .title(getString(R.string.auth_title))
            .negativeButtonText(
                getString(
                    R.string.auth_fingerprint_reset
                )
            )
            .description(getString(R.string.auth_fingerprint_description_for_action))
            .build()
        goldfinger = Goldfinger.Builder(this)
            .logEnabled(true)
            .build()
        if (goldfinger?.canAuthenticate()!!) {
            goldfinger?.authenticate(prompt, object : Goldfinger.Callback {
                override fun onResult(result: Goldfinger.Result) {
                    if (result.type() == Goldfinger.Type.SUCCESS) {
                        if (!openFromDeeplink) {
                            checkUpdateSession()
                        }
                        goldfinger = null
                    } else if (result.type() == Goldfinger.Type.ERROR &&
                        result.reason() == Goldfinger.Reason.NEGATIVE_BUTTON
                    ) {
                        resetAuth()
                        goldfinger = null
                    } else if (result.type() == Goldfinger.Type.ERROR) {
                        goldfinger = null
                    }
                }

                override fun onError(e: Exception) {
                    goldfinger = null
                    resetAuth()
                }
            })
        }
    }

    override fun onPause() {
        super.onPause()
        // Paired with the registration in onResume. The time stored here is what
        // checkAuthWithFingerprint measures against on return.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(locationReceiver)
        updateActiveTime()
    }

    override fun onResume() {
        super.onResume()
        // Prompts only when fingerprint login is on and more than 60 s have passed since
        // lastActiveTime.
        checkAuthWithFingerprint()
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(
                locationReceiver,
                IntentFilter("com.google.android.gms.location.locationService.broadcast")
            )

        //show controller for core events
        if (storage.moveToBackTask) {
            // The flag is cleared, then subscriptions, helper controllers and the region check are
            // started again.
            storage.moveToBackTask = false
            subscribeEvents()
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Ends the service started in onPostCreate and unbinds the location service.
        stopService(Intent(applicationContext, BackgroundService::class.java))
        stopLocationService()

    }

    /**
     * Wall-clock time in ms, written on pause and when a region is received.
     */
    private fun updateActiveTime() {
        storage.lastActiveTime = System.currentTimeMillis()
    }

    /**
     * Example: lastActiveTime 1000000 and now 1090000 give 90 s, which is more than 60, so the
     * prompt appears if fingerprint login is on. 60999 ms truncates to 60 s and does not prompt.
     */
    private fun checkAuthWithFingerprint() {
        val inactiveTime =
            (System.currentTimeMillis() - storage.lastActiveTime) / 1000
        if (storage.activeFingerprint && inactiveTime > 60) {
            checkFingerprint()
        }
    }

    /**
     * Both paths end in openMainComponent: through the UpdateSession callback while
     * needToSendUpdateSessionEvent is true, or directly after an Unauthorized event has cleared
     * it.
     */
    private fun checkUpdateSession() {
        if (needToSendUpdateSessionEvent) {
            eventManager.dispatch(
                AuthEvents.UpdateSession(
                    callback = { openMainComponent() }
                )
            )
        } else {
            openMainComponent()
        }
    }

    /**
     * Written by the Authorized, Unauthorized and CheckRegionResult handlers. OpenMainComponent
     * and DeeplinkProcessed read them to pick the next screen.
     */
    private var isAuthorized = false
    private var isRegionSet = false

    /**
     * Marks the app as open, switches to the main screen, stops the activity loader, then runs any
     * held notification action once. The field is cleared before dispatch so the action cannot run
     * twice.
     */
    private fun openMainComponent() {
        isAppOpen = true
        controllerManager.transferControl("CONTROLLER_MAIN")
        eventManager.dispatch(LoaderEvents.StopLoader(this@MainActivity))

        val pendingAction = notificationActionCallback
        if (pendingAction != null) {
            notificationActionCallback = null
            eventManager.dispatch(
                MainEvents.NotificationActionCallback(
                    action = pendingAction
                )
            )
        }
    }

    /**
     * Clears the stored password and fingerprint flags before Logout, so the next resume does not
     * prompt again.
     */
    private fun resetAuth() {
        storage.askPermissionUseFingerPrint = false
        storage.activeFingerprint = false
        storage.pass = ""

        eventManager.dispatch(AuthEvents.Logout())
    }

    /**
     * Implemented in the native library loaded in init; a call before loading throws
     * UnsatisfiedLinkError.
     */
    external fun getAmplitudeAPIKey(): String

    external fun getPlacesAPIKey(): String

    /**
     * Backend checks run after login. policyCheck opens the privacy screen when the policy is not
     * accepted; otherwise it calls alert, whose first result is posted to the LiveData observed in
     * onPostCreate. Failures of either call are ignored.
     */
    class PrivacyComponent() : BackendComponent() {
        fun alert() {
            exec(CoralApp.instance.backend.info.alert(
                CoralApp.instance.storage.mobileAccessToken),            // запрос к серверу
                null,
                onSuccess = { response: ArrayList<AlertResponse>? ->
                    if (response != null) {                                // действия при ответе
                        // Only the first alert in the list is shown; an empty or null list posts
                        // nothing.
                        if (response.isNotEmpty())
                            CoralLocationLiveData.alertDialog.postValue(response[0])
                    }
                },
                callbackOnFailure = {}
            )
        }

        fun policyCheck(context: Context) {
            exec(CoralApp.instance.backend.privacy.privacy(
                CoralApp.instance.storage.mobileAccessToken),            // запрос к серверу
                null,
                onSuccess = { response: PrivacyResponse ->
                    // действия при ответе
                    if (!response.policy) {
                        val title = context.getString(R.string.policy)
                        // The button titles are packed into one string joined by ";", in this
                        // order: accept, refuse, information, update title, approval title.
                        val positive_btn_title = context.getString(R.string.policy_accept) + ";" + context.getString(R.string.policy_refuse) + ";" + context.getString(R.string.policy_information)+ ";" +context.getString(R.string.update_privacy_policy_title)+ ";" +context.getString(R.string.approval_provacy_policy_title)
                        eventManager.dispatch(
                            WebEvents.OpenPrivacyScreen(
                                title,
                                response.text,
                                response.version,
                                positive_btn_title
                            )
                        )
                    } else {
                        alert()
                    }
                },
                callbackOnFailure = {}
            )
        }
    }

}
