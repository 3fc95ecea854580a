/*
 * Robolectric tests that drive the app from outside its screens. They cover FCM messages and token
 * renewals through a real NotificationsFCMService instance, intents handed to the running
 * MainActivity through its onNewIntent, web links resolved by the package manager, a location fix
 * pushed into the location service's callback, the background service started at launch, and the
 * document viewer activity. Most tests build a fresh AppRun for a region, log in member 1000001,
 * then poll screens or app.server data with app.waitFor. A security manager installed before each
 * test collects exit calls in noExit.exits, and the check after each test needs that list empty.
 */
package com.garrorel.app

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.garrorel.app.components.auth.AuthScreen
import com.garrorel.app.components.catalog.CatalogProductScreen
import com.garrorel.app.components.catalog.CatalogProductsScreen
import com.garrorel.app.components.catalog.cart.CartPage
import com.garrorel.app.components.notifications.NotificationInfoScreen
import com.garrorel.app.components.orders.detail.DetailOrderScreen
import com.garrorel.app.components.reg.RegAdviserScreen
import com.garrorel.app.components.reg.RegScreen
import com.garrorel.app.components.settings.notifications.NotificationsFCMService
import com.garrorel.app.stubs.server.obj
import com.garrorel.app.stubs.server.str
import com.garrorel.app.utils.service.BackgroundService
import com.garrorel.app.utils.service.CoralLocationService
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Jobs started from outside the screens: pushes, links, the FCM token, the services, the document viewer. */
class ExternalJobsTest : AppTest() {
    /**
     * Read through a getter on each access, so it always returns the Robolectric application of
     * the test that is running.
     */
    private val context get() = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new test instance for every test method, so each test starts with an empty
     * exits list.
     */
    private val noExit = NoExit()

    /**
     * Installed before every test so that an exit reached by app code ends up in noExit.exits. The
     * document viewer test shows such a call surfacing as a SecurityException.
     */
    @Before
    fun trapExit() = System.setSecurityManager(noExit)

    /**
     * Runs after every test, and any recorded exit status fails it. A test that expects an exit
     * must assert the list and clear it itself.
     */
    @After
    fun noExitCalled() = assertEquals(emptyList<Int>(), noExit.exits)

    /** The app's messaging service, as FCM runs it for a message or a new token. */
    private fun fcm() = Robolectric.buildService(NotificationsFCMService::class.java).create().get()

    /** Android hands [intent] to the running MainActivity (AppRun starts it from the launcher intent only). */
    private fun deliver(intent: Intent) {
        // onNewIntent is protected on Activity, hence the reflection with isAccessible. Calling it
        // on app.activity hands the intent to the activity that is already running, without
        // starting another one.
        MainActivity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java).apply { isAccessible = true }
            .invoke(app.activity, intent)
    }

    /**
     * Calls get on each evaluation and returns null when the screen, its view or the TextView is
     * absent, so waitFor predicates that compare the result to a string keep polling instead of
     * throwing.
     */
    private fun shownText(id: Int, get: () -> View?) = get()?.findViewById<TextView>(id)?.text?.toString()

    @Test
    fun pushShowsANotificationWhoseTapOpensTheOrder() {
        app = AppRun("Europe" to "RU")
        app.login("1000001", "anna2024")
        // an earlier push with data alone; the later one replaces it and its tap opens the later one's target
        fcm().onMessageReceived(RemoteMessage(mapOf("event" to "basket", "id" to "")))
        fcm().onMessageReceived(RemoteMessage(mapOf("title" to "Order shipped", "body" to "Order 502 is on its way", "event" to "order", "id" to "502")))
        // getNotification(0) reads the notification posted under id 0. It must carry the second
        // push's title and body, taken from the data map's "title" and "body" keys.
        val shown = shadowOf(context.getSystemService(NotificationManager::class.java)).getNotification(0)
        assertEquals("Order shipped", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Order 502 is on its way", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // send() fires the PendingIntent. Robolectric records the activity start instead of
        // performing it, so nextStartedActivity reads it back and deliver hands it to MainActivity
        // by hand.
        shown.contentIntent.send()
        val tap = shadowOf(context).nextStartedActivity
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        deliver(tap)
        // The detail screen must show a number containing 502, the "id" from the push's data.
        app.waitFor("order 502") { shownText(R.id.tvDetailOrderNumber) { app.screen<DetailOrderScreen>()?.view }?.contains("502") == true }
    }

    @Test
    fun tappedPushesOpenTheMessageAfterLoginThenTheCartAndTheProduct() {
        app = AppRun("Europe" to "RU")
        // The intent is delivered while the login screen is up, so the message screen can only
        // appear after the login that follows.
        app.waitFor("the login screen") { app.screen<AuthScreen>()?.view != null }
        // FCM's own notification in the system tray hands its data as the launch intent's extras
        deliver(Intent(context, MainActivity::class.java).putExtra("title", "New catalog").putExtra("body", "Spring catalog is out"))
        app.login("1000001", "anna2024")
        // The intent's "body" extra becomes the message screen's description text.
        app.waitFor("the message") { shownText(R.id.description) { app.screen<NotificationInfoScreen>()?.view } == "Spring catalog is out" }
        app.screen<NotificationInfoScreen>()!!.requireView().findViewById<View>(R.id.close).performClick()
        // Event "basket" with an empty id still opens the cart, so this kind does not use the id.
        deliver(Intent(context, MainActivity::class.java).putExtra("event", "basket").putExtra("id", ""))
        app.waitFor("the cart") { app.screen<CartPage>()?.view != null }
        // Event "promo" takes a product id. The title awaited is that of product 1002 in the
        // server's seed.
        deliver(Intent(context, MainActivity::class.java).putExtra("event", "promo").putExtra("id", "1002"))
        app.waitFor("the promoted product") { shownText(R.id.title) { app.screen<CatalogProductScreen>()?.view } == "Magnesium B6" }
    }

    @Test
    fun pushesOfTheOtherKindsOpenTheirTargets() {
        app = AppRun("Europe" to "RU")
        app.login("1000001", "anna2024")
        // a message with only a notification payload: the tap hands its model on
        fcm().onMessageReceived(RemoteMessage(emptyMap(), RemoteMessage.Notification("Rank up", "You reached Gold")))
        // The notification-only message is also posted under id 0, and its tap is delivered like
        // any other.
        shadowOf(context.getSystemService(NotificationManager::class.java)).getNotification(0).contentIntent.send()
        deliver(shadowOf(context).nextStartedActivity)
        app.waitFor("the message") { shownText(R.id.description) { app.screen<NotificationInfoScreen>()?.view } == "You reached Gold" }
        app.screen<NotificationInfoScreen>()!!.requireView().findViewById<View>(R.id.close).performClick()
        // Event "section" takes a section code such as "water" as its id, not a number.
        deliver(Intent(context, MainActivity::class.java).putExtra("event", "section").putExtra("id", "water"))
        app.waitFor("the pushed category") { shownText(R.id.title) { app.screen<CatalogProductsScreen>()?.view } == "Water" }
        // Event "web" reads its address from the "target" extra rather than "id", and the app
        // passes it on as an ACTION_VIEW intent.
        deliver(Intent(context, MainActivity::class.java).putExtra("event", "web").putExtra("target", "https://ru.shop-store.example/news/"))
        // peekNextStartedActivity polls without consuming, so nextStartedActivity on the next line
        // still returns the same intent.
        app.waitFor("the browser") { shadowOf(app.activity).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        assertEquals("https://ru.shop-store.example/news/", shadowOf(app.activity).nextStartedActivity.dataString)
    }

    @Test
    fun linksOpenTheProductOfferAndTheCart() {
        app = AppRun("Europe" to "RU")
        // The link carries CATEGORY_BROWSABLE as a browser's would. resolveActivity then checks
        // that the manifest routes it to MainActivity.
        val offer = Intent(Intent.ACTION_VIEW, Uri.parse("https://ru.shop-store.example/shop/catalog/water/?offer=1004")).addCategory(Intent.CATEGORY_BROWSABLE)
        assertEquals(MainActivity::class.java.name, context.packageManager.resolveActivity(offer, 0)!!.activityInfo.name)
        // the app opened from the link: the shop's first launch reads it from the activity's intent
        app.activity.intent = offer
        app.login("1000001", "anna2024")
        // The "offer" query parameter 1004 selects the product whose title is awaited here, and it
        // is read only after login.
        app.waitFor("the offer's product") { shownText(R.id.title) { app.screen<CatalogProductScreen>()?.view } == "Water ionizer" }
        // A link to the basket page, delivered to the running activity, opens the cart.
        deliver(Intent(Intent.ACTION_VIEW, Uri.parse("https://ru.shop-store.example/shop/shop_basket.php")))
        app.waitFor("the cart") { app.screen<CartPage>()?.view != null }
    }

    @Test
    fun loginSendsTheTokenAndANewTokenReplacesIt() {
        app = AppRun("Europe" to "RU")
        app.login("1000001", "anna2024")
        // Re-reads member 1000001's TOKEN setting from app.server on each call, so every poll sees
        // the latest stored value.
        val settings = { app.server.member("1000001")!!.obj("settings").str("TOKEN") }
        // The expected value is whatever token FirebaseMessaging yields in this environment. Login
        // alone must send it.
        app.waitFor("the token on the server") { settings() == FirebaseMessaging.getInstance().token.result }
        // A new service instance receives the renewed token, and the app must overwrite the stored
        // one.
        fcm().onNewToken("renewed-token")
        app.waitFor("the new token on the server") { settings() == "renewed-token" }
    }

    @Test
    fun locationFixFindsTheNearestAdviser() {
        app = AppRun("Europe" to "RU")
        // Location is switched on and fine-location permission granted before the registration
        // screen asks for a fix.
        shadowOf(context.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        app.waitFor("the login screen") { app.screen<AuthScreen>()?.view != null }
        app.screen<AuthScreen>()!!.requireView().findViewById<View>(R.id.tvRegister).performClick()
        app.waitFor("the registration screen") { app.screen<RegScreen>()?.view != null }
        // tvAutoChoose starts the adviser choice by location, which registers the callback reached
        // below.
        app.screen<RegScreen>()!!.requireView().findViewById<View>(R.id.tvAutoChoose).performClick()
        // Google's fused provider (absent here) hands a fix near Moscow to the bound service's callback
        val service = MainActivity::class.java.getDeclaredField("locationService").apply { isAccessible = true }.get(app.activity) as CoralLocationService
        val callback = CoralLocationService::class.java.getDeclaredField("mLocationCallback").apply { isAccessible = true }.get(service) as LocationCallback
        // A single fix at latitude 55.7 and longitude 37.6. The request below must carry these
        // values unchanged.
        callback.onLocationResult(LocationResult.create(listOf(Location("fused").apply { latitude = 55.7; longitude = 37.6 })))
        app.waitFor("the adviser") { shownText(R.id.tvName) { app.screen<RegAdviserScreen>()?.view } == "Anna I." }
        // The storage keeps the latitude as the string "55.7", not as a number.
        assertEquals("55.7", app.storage.lastLocationLat)
        // The assertion message lists every request made, so a failure shows what went out. It
        // needs the autocomplete call with both coordinates and a 200 response.
        assertTrue(app.server.requests.toString(), app.server.requests.any { it.startsWith("GET /m/ru/autocomplete/?latitude=55.7&longitude=37.6&") && it.endsWith("-> 200") })
    }

    @Test
    fun appStartsItsDeclaredBackgroundService() {
        app = AppRun("Europe" to "RU")
        // generateSequence stops at the first null, draining every service start Robolectric
        // recorded since launch.
        val started = generateSequence { shadowOf(context).nextStartedService }.toList()
        // single fails when BackgroundService was started zero times or more than once.
        val intent = started.single { it.component?.className == BackgroundService::class.java.name }
        // Resolving the intent through the package manager checks that the service is declared in
        // the manifest.
        assertEquals(BackgroundService::class.java.name, context.packageManager.resolveService(intent, 0)!!.serviceInfo.name)
    }

    @Test
    fun documentViewerShowsTheDocumentAndBackLeaves() {
        // Built directly rather than through AppRun, with the document's address in the
        // WebViewActivity.url extra.
        val controller = Robolectric.buildActivity(WebViewActivity::class.java,
            Intent(context, WebViewActivity::class.java).putExtra(WebViewActivity.url, "https://ru.shop-store.example/docs/plan_en.pdf")).setup()
        val web = shadowOf(controller.get().findViewById<WebView>(R.id.webView))
        // The WebView must load Google's embedded document viewer, with the document's address
        // percent-encoded as its url parameter (":" becomes %3A and "/" becomes %2F).
        assertEquals("https://docs.google.com/viewer?embedded=true&url=https%3A%2F%2Fru.shop-store.example%2Fdocs%2Fplan_en.pdf", web.lastLoadedUrl)
        // Back from the viewer reaches an exit, which the security manager turns into a
        // SecurityException. The exception is caught so that the test goes on.
        try { controller.get().onBackPressed() } catch (e: SecurityException) {}
        // Exactly one exit, with status 0.
        assertEquals(listOf(0), noExit.exits)
        // Cleared so that the check after the test passes.
        noExit.exits.clear()
    }
}
