/*
 * Drives the app end to end under Robolectric against the StandInServer that AppRun starts; each
 * test builds a fresh AppRun, mostly for region Europe/RU, logs in a seeded member, taps views and
 * waits on conditions. Results are checked through the server's request log, whose entries start
 * with "METHOD /path" and end with "-> status". They are also checked through server-side member
 * and session state, the application's storage, started intents and dialogs. A NoExit security
 * manager set before each test records System.exit codes and turns each exit into a
 * SecurityException, so crash and back-button endings can be asserted. later() moves the main
 * looper's clock so the app's delayed steps run.
 */
package com.garrorel.app

import android.Manifest
import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.biometric.BiometricFragment
import androidx.biometric.BiometricPrompt
import androidx.biometric.BiometricViewModel
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.garrorel.app.common.BottomMenuFragment
import com.garrorel.app.common.UpdateDialog
import com.garrorel.app.common.adapters.BottomMenuAdapterItem
import com.garrorel.app.components.alerts.AlertScreen
import com.garrorel.app.components.auth.AuthScreen
import com.garrorel.app.components.catalog.CatalogCategoriesPage
import com.garrorel.app.components.catalog.search.SearchPage
import com.garrorel.app.components.contacts.ContactActionsDialog
import com.garrorel.app.components.errors.ErrorScreen
import com.garrorel.app.components.feature.FeatureScreen
import com.garrorel.app.components.lead.info.LeadInfoScreen
import com.garrorel.app.components.lead.list.LeadListPage
import com.garrorel.app.components.main.MainScreen
import com.garrorel.app.components.offices.SalesOfficesScreen
import com.garrorel.app.components.profile.UserProfileFragment
import com.garrorel.app.components.profile.UserProfilePage
import com.garrorel.app.components.profile.tools.ProfileToolsScreen
import com.garrorel.app.components.support.SupportScreen
import com.garrorel.app.components.web.WebViewScreen
import com.garrorel.app.models.BottomMenuItem
import com.garrorel.app.screens.leadinfo.adapter.ItemLeadInfoContact
import com.garrorel.app.stubs.server.StandInServer
import com.garrorel.app.utils.service.BackgroundService
import eu.davidea.flexibleadapter.FlexibleAdapter
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class StartJobsTest : AppTest() {
    /**
     * Collects the status of each System.exit call; JUnit makes a new instance per test, so exits
     * holds only the current test's calls.
     */
    private val noExit = NoExit()

    /**
     * Replaces the JVM's security manager before every test, so an exit raises SecurityException
     * instead of ending the test run, as the last test checks.
     */
    @Before
    fun trapExit() = System.setSecurityManager(noExit)

    /**
     * Read on each access from the application Robolectric currently provides, so it reflects the
     * running app's stored values.
     */
    private val storage get() = (RuntimeEnvironment.getApplication() as CoralApp).storage

    /** Whether the server served [what] ("METHOD /path", the country in any case), with [status] when given. */
    private fun requested(what: String, status: Int? = null) =
        app.server.requests.any { it.startsWith(what, ignoreCase = true) && (status == null || it.endsWith("-> $status")) }

    /** A tap on the bottom menu's item [index] (0..4). */
    private fun tab(index: Int) = app.screen<BottomMenuFragment>()!!.onMenuItemClick(index)

    /**
     * Item types of the bottom menu in display order; tests look at the first one, INDEXES for the
     * back-office menu and CATALOG for the shop menu.
     */
    @Suppress("UNCHECKED_CAST")
    private fun menuTypes() = (app.screen<BottomMenuFragment>()!!.requireView().findViewById<RecyclerView>(R.id.bottomMenuRecycler)
        .adapter as FlexibleAdapter<BottomMenuAdapterItem>).currentItems.map { it.menuItem.type }

    /** A launch with the token a former login left: the server learns it right after the app starts (the call goes out later, several event hops on). */
    private fun launchWithToken(token: String, cc: String?) {
        // Stored before AppRun is built, so the starting app already finds this token.
        storage.accessToken = token
        app = AppRun("Europe" to "RU")
        // With cc null no session is registered, so the server rejects the token and the revoked
        // test expects 401; with a cc the token maps to that member as an ACC session.
        if (cc != null) app.server.sessions[token] = StandInServer.Session(cc, StandInServer.Tok.ACC, Long.MAX_VALUE, null)
    }

    /** The user waits [seconds] (the app's delayed steps run; the main looper's clock moves on). */
    private fun later(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** Logs Boris in (policy accepted, no back-office rank issue) and lets the bootstrap 2 s after login run. */
    private fun loginAsBoris() {
        app = AppRun("Europe" to "RU")
        app.login("1000002", "boris2024")
        later(2)
        app.settle()
    }

    @Test
    fun launchWithStoredSessionRefreshesItAndOpensTheMainScreen() {
        launchWithToken("stored-token", "1000002")
        app.waitFor("the main screen") { app.screen<MainScreen>()?.view != null }
        // A 200 on the session call shows the stored ACC token was accepted.
        assertTrue(requested("GET /b/auth/co/", 200))
        // The refresh leaves a separate mobile token in storage, which the server holds as a MOB
        // session.
        assertEquals(StandInServer.Tok.MOB, app.server.sessions[storage.mobileAccessToken]?.kind)
        // isAdded != true holds both when no AuthScreen exists and when one exists but is not
        // added.
        assertTrue(app.screen<AuthScreen>()?.isAdded != true)
    }

    @Test
    fun launchWithARevokedSessionLogsOutToTheLoginScreen() {
        launchWithToken("revoked-token", null)
        app.waitFor("the login screen") { app.screen<AuthScreen>()?.view != null }
        // The server answers 401 because launchWithToken registered no session for this token.
        assertTrue(requested("GET /b/auth/co/", 401))
        // Logout wipes the stored access token.
        assertEquals("", storage.accessToken)
    }

    @Test
    fun loginLoadsProfileAndTipsThenShowsTheServerAlertWhoseLinkOpensAPage() {
        loginAsBoris()
        // The server alert appears as a dialog, found through Robolectric's latest-dialog shadow.
        app.waitFor("the alert banner") { ShadowDialog.getLatestDialog()?.isShowing == true }
        // Each path doubles as the assertion message, so a missing call names itself.
        listOf("GET /b/profile/", "GET /m/ru/learn/", "GET /m/ru/privacy/", "GET /m/ru/alert/").forEach { assertTrue(it, requested(it, 200)) }
        // The expected title comes from the server's seed data: the TEXT of the first entry in its
        // alerts array.
        val text = app.server.seed.getAsJsonArray("alerts")[0].asJsonObject["TEXT"].asString
        val title = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tvTitle)
        assertEquals(text, title.text.toString())
        val link = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tvSubTitle)
        // takeIf yields null for a hidden link, so the check passes only when the link is shown
        // and reads Open.
        assertEquals("Open", link.takeIf { it.isShown }?.text?.toString())
        (title.parent as View).performClick()
        app.waitFor("the linked page") { app.screen<WebViewScreen>()?.view != null }
        // The opened page's toolbar carries the alert's text as its title.
        assertEquals(text, app.screen<WebViewScreen>()!!.requireView().findViewById<TextView>(R.id.toolbarTitle2).text.toString())
    }

    @Test
    fun aMemberAcceptsThePrivacyPolicy() {
        app = AppRun("Europe" to "RU")
        app.login("1000001", "anna2024")
        later(2)
        // For member 1000001 the policy layout becomes visible once the 2 s after login have
        // passed.
        app.waitFor("the policy") { app.screen<WebViewScreen>()?.view?.findViewById<View>(R.id.policyLayout)?.visibility == View.VISIBLE }
        val policy = app.screen<WebViewScreen>()!!.requireView()
        policy.findViewById<View>(R.id.policyImage).performClick()
        policy.findViewById<Button>(R.id.btAccept).performClick()
        app.waitFor("the policy to close") { app.screen<WebViewScreen>()?.isAdded != true }
        assertTrue(requested("POST /m/ru/privacy/", 200))
        // Accepting raises the member's privacyAccepted on the server to 3, while the refusal test
        // below finds it still at 2.
        assertEquals(3, app.server.member("1000001")!!["privacyAccepted"].asInt)
    }

    @Test
    fun refusingThePrivacyPolicyLogsOut() {
        app = AppRun("Europe" to "RU")
        app.login("1000001", "anna2024")
        later(2)
        app.waitFor("the policy") { app.screen<WebViewScreen>()?.view?.findViewById<View>(R.id.policyLayout)?.visibility == View.VISIBLE }
        app.screen<WebViewScreen>()!!.requireView().findViewById<Button>(R.id.btRefuse).performClick()
        app.waitFor("the login screen") { app.screen<AuthScreen>()?.view != null && app.screen<MainScreen>()?.isAdded != true }
        // Refusing logs out through the server, not only on the device.
        assertTrue(requested("POST /b/auth/logout/", 200))
        assertEquals(2, app.server.member("1000001")!!["privacyAccepted"].asInt)
    }

    @Test
    fun aNewerVersionIsOfferedAndUpdateOpensTheDownload() {
        app = AppRun("Europe" to "RU")
        // Set on the server's app data before login, so the version check that follows login reads
        // it.
        app.server.app.addProperty("actualVersion", 240026000)
        app.login("1000002", "boris2024")
        later(2)
        app.waitFor("the update dialog") { app.screen<UpdateDialog>()?.view != null }
        val dialog = app.screen<UpdateDialog>()!!.requireView()
        assertTrue(dialog.findViewById<TextView>(R.id.dialog_description).text.contains("faster catalog"))
        dialog.findViewById<TextView>(R.id.button_confirm).performClick()
        // nextStartedActivity removes the intent from the shadow's queue, so it can be read only
        // once.
        val opened = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        // The download link is the server's base URL plus img/distributive.png.
        assertEquals(app.server.base + "img/distributive.png", opened.dataString)
    }

    @Test
    fun aFeatureTipShowsOnItsPageAndClosingItIsRemembered() {
        loginAsBoris()
        // Index 4, the last of the five bottom menu items, opens the profile.
        tab(4)
        app.waitFor("the profile tip") { app.screen<FeatureScreen>()?.view != null }
        app.screen<FeatureScreen>()!!.requireView().findViewById<View>(R.id.close).performClick()
        app.waitFor("the closing sent") { requested("POST /m/ru/learn/", 200) }
        // The server records the closed tip's id "2" as the member's only closed feature.
        assertEquals(listOf("2"), app.server.member("1000002")!!.getAsJsonArray("closedFeatures").map { it.asString })
    }

    @Test
    fun afterFiveMinutesInTheBackgroundTheCatalogReloads() {
        loginAsBoris()
        // The activity's own controller, so pause and stop run the real lifecycle callbacks.
        val lifecycle = lifecycle()
        lifecycle.pause().stop()
        // Five minutes is 300 s of looper time while the activity is stopped.
        later(5 * 60)
        // Counted before resume, so only catalog calls made on return raise the count.
        val before = app.server.requests.count { it.contains("/catalog/sections/") }
        lifecycle.start().resume()
        app.waitFor("the catalog to reload") { app.server.requests.count { it.contains("/catalog/sections/") } > before }
    }

    /**
     * Reads AppRun's private field named controller by reflection; renaming that field breaks
     * every test that uses this helper.
     */
    @Suppress("UNCHECKED_CAST")
    private fun lifecycle() = AppRun::class.java.getDeclaredField("controller").apply { isAccessible = true }.get(app) as ActivityController<MainActivity>

    /** Boris, signed in before, turned fingerprint on and comes back after 90 s: the prompt shows; returns its model. */
    private fun fingerprintPrompt(): BiometricViewModel {
        // Starts signed in as member 1000002 with the main screen up before fingerprint is turned
        // on.
        launchWithToken("stored-token", "1000002")
        app.waitFor("the main screen") { app.screen<MainScreen>()?.view != null }
        storage.activeFingerprint = true
        // The shadow of the platform BiometricManager reports that authentication is possible.
        Shadow.extract<ShadowBiometricManager>(app.activity.getSystemService(android.hardware.biometrics.BiometricManager::class.java))
            .setCanAuthenticate(true)
        // Moving lastActiveTime back between pause and resume makes the resume see 90 s of absence
        // without moving any clock.
        lifecycle().pause()
        storage.lastActiveTime -= 90_000 // the user is away for a minute and a half
        lifecycle().resume()
        // The prompt is detected as a BiometricFragment among the activity's fragments.
        app.waitFor("the fingerprint prompt") { app.fragments().any { it is BiometricFragment } }
        // Looked up on the activity, this yields the activity-scoped model the prompt works with.
        return ViewModelProvider(app.activity).get(BiometricViewModel::class.java)
    }

    @Test
    fun aFingerprintUserAwayOverAMinuteConfirmsWithTheSensorAndTheSessionIsRefreshed() {
        val prompt = fingerprintPrompt()
        // Session calls counted before the fingerprint is accepted, so only a refresh after it
        // raises the count.
        val sessions = app.server.requests.count { it.startsWith("GET /b/auth/co/") }
        // the sensor recognises the finger: what the platform's callback hands the prompt's model
        val result = BiometricPrompt.AuthenticationResult::class.java
            .getDeclaredConstructor(BiometricPrompt.CryptoObject::class.java, Int::class.java).apply { isAccessible = true }
            .newInstance(null, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC)
        // The result's constructor and the model's setter are not public, so both are reached by
        // reflection; the prompt reacts to the set result as a successful match.
        BiometricViewModel::class.java.getDeclaredMethod("setAuthenticationResult", BiometricPrompt.AuthenticationResult::class.java)
            .apply { isAccessible = true }.invoke(prompt, result)
        app.waitFor("the session refreshed") { app.server.requests.count { it.startsWith("GET /b/auth/co/") } > sessions }
    }

    @Test
    fun theFingerprintPromptsResetButtonLogsOut() {
        val prompt = fingerprintPrompt()
        // the platform dialog's negative button
        (BiometricViewModel::class.java.getDeclaredMethod("getNegativeButtonListener").apply { isAccessible = true }
            .invoke(prompt) as DialogInterface.OnClickListener).onClick(null, DialogInterface.BUTTON_NEGATIVE)
        app.waitFor("the login screen") { app.screen<AuthScreen>()?.view != null }
        assertTrue(requested("POST /b/auth/logout/", 200))
        // Logging out this way also turns fingerprint sign-in off in storage.
        assertEquals(false, storage.activeFingerprint)
    }

    @Test
    fun aCrashOpensTheErrorScreenWhichRestartsTheApp() {
        app = AppRun("Europe" to "RU")
        // The exception is thrown on a new thread that is joined, so the app's handling of the
        // uncaught exception has finished before the checks.
        Thread { throw IllegalStateException("crash") }.apply { start(); join() }
        // That handling calls System.exit(2), which NoExit records and blocks.
        assertEquals(listOf(2), noExit.exits)
        val error = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(ErrorActivity::class.java.name, error.component?.className)
        // The error screen is built from the very intent the app started, extras included.
        val screen = Robolectric.buildActivity(ErrorActivity::class.java, error).setup().get()
        screen.findViewById<Button>(R.id.btnRestart).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(screen).nextStartedActivity.component?.className)
    }

    /** Boris's profile tab, then My tools, then the item [id] of the tools; waits for the screen [T]. */
    private inline fun <reified T : Fragment> openFromTools(id: Int): View {
        // Reified T lets the helper wait for and return the view of the fragment type the caller
        // names; app.settle() runs after each screen appears and before it is tapped.
        loginAsBoris()
        tab(4)
        app.waitFor("the profile") { app.screen<UserProfileFragment>()?.view != null }
        app.settle()
        app.screen<UserProfileFragment>()!!.requireView().findViewById<View>(R.id.profileItemMyTools).performClick()
        app.waitFor("my tools") { app.screen<ProfileToolsScreen>()?.view != null }
        app.settle()
        app.screen<ProfileToolsScreen>()!!.requireView().findViewById<View>(id).performClick()
        app.waitFor(T::class.java.simpleName) { app.screen<T>()?.view != null }
        app.settle()
        return app.screen<T>()!!.requireView()
    }

    @Test
    fun aTapOnTheSupportHotlineDialsIt() {
        val support = openFromTools<SupportScreen>(R.id.supportItem)
        // Each check advances the looper by 1 s, so delayed loading runs until the hotline number
        // is filled in.
        app.waitFor("the hotline") { later(1); support.findViewById<TextView>(R.id.hotlineOnePhone).text.isNotBlank() }
        support.findViewById<View>(R.id.hotlineOneContainer).performClick()
        app.waitFor("the dialer") { shadowOf(app.activity).peekNextStartedActivity() != null }
        val dial = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        // Uri.decode undoes the encoding of the tel: URI so the number compares as written.
        assertEquals("tel:+7 800 100-00-00", Uri.decode(dial.dataString))
    }

    @Test
    fun salesOfficesAskForTheLocationAndGetTheGrant() {
        openFromTools<SalesOfficesScreen>(R.id.salesOfficesItem)
        // Opening the offices screen alone requests fine location; the shadow keeps the last
        // request with its code.
        val asked = shadowOf(app.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), asked.requestedPermissions.toList())
        // Bound service connections counted before the grant, to detect the new binding after it.
        val bound = shadowOf(RuntimeEnvironment.getApplication()).boundServiceConnections.size
        // the user allows it in the system's dialog: the location service is bound again for the offices near them
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Robolectric shows no system dialog, so the grant is reported by calling the activity's
        // result handler directly with the request's own code.
        app.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        app.waitFor("the location service") { shadowOf(RuntimeEnvironment.getApplication()).boundServiceConnections.size > bound }
    }

    @Test
    fun aLeadsContactIsCopiedToTheClipboard() {
        app = AppRun("Europe" to "RU")
        UserProfileFragment.isBackOfficeMenu = false // a new process starts in shop mode
        app.login("1000001", "anna2024")
        tab(4)
        app.waitFor("the profile") { app.screen<UserProfileFragment>()?.view != null }
        app.settle()
        app.screen<UserProfileFragment>()!!.requireView().findViewById<Button>(R.id.switchProfile).performClick()
        app.waitFor("the back-office menu") { menuTypes().first() == BottomMenuItem.Type.INDEXES }
        app.settle()
        tab(2)
        // The list must hold exactly one lead before it is tapped.
        app.waitFor("the leads") { app.screen<LeadListPage>()?.view?.findViewById<RecyclerView>(R.id.list)?.adapter?.itemCount == 1 }
        // Calls the page's item click handler for position 0 without a real view.
        app.screen<LeadListPage>()!!.onItemClick(null, 0)
        app.waitFor("the lead's contacts") { (app.screen<LeadInfoScreen>()?.view?.findViewById<RecyclerView>(R.id.leadContactList)?.adapter?.itemCount ?: 0) > 0 }
        val contacts = app.screen<LeadInfoScreen>()!!.requireView().findViewById<RecyclerView>(R.id.leadContactList).adapter as FlexibleAdapter<*>
        // The first contact's value is kept to compare with the clipboard after copying.
        val contact = (contacts.getItem(0) as ItemLeadInfoContact).contactEntry.value
        app.screen<LeadInfoScreen>()!!.onItemClick(null, 0)
        app.waitFor("the contact's actions") { app.screen<ContactActionsDialog>()?.view != null }
        app.screen<ContactActionsDialog>()!!.requireView().findViewById<Button>(R.id.copyToClipboard).performClick()
        val clipboard = app.activity.getSystemService(ClipboardManager::class.java)
        app.waitFor("the copy") { clipboard.primaryClip?.getItemAt(0)?.text == contact }
        // A toast with the copied string confirms the copy.
        assertEquals(app.activity.getString(R.string.copied), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun lostConnectionShowsTheRetryScreenWhichRepeatsTheCall() {
        loginAsBoris()
        // With the server down, the page tab 3 opens cannot load and the retry screen shows.
        app.server.stop()
        tab(3)
        app.waitFor("the retry screen") { app.screen<ErrorScreen>()?.view != null }
        // The server runs again before the retry, so the repeated call gets through.
        app.server.start()
        // Any request after this count shows that the retry button repeated a call.
        val before = app.server.requests.size
        app.screen<ErrorScreen>()!!.requireView().findViewById<Button>(R.id.btnUpdate).performClick()
        app.waitFor("the repeated call") { app.server.requests.size > before }
        app.waitFor("the retry screen to close") { app.screen<ErrorScreen>()?.isAdded != true }
    }

    @Test
    fun distributorSwitchesToBackOfficeAndBack() {
        // Reset before login, since the flag is held on the class and outlives a single test.
        UserProfileFragment.isBackOfficeMenu = false // a new process starts in shop mode
        loginAsBoris()
        tab(4)
        app.waitFor("the profile page") { app.screen<UserProfilePage>()?.view?.findViewById<Button>(R.id.switchProfile) != null }
        app.settle()
        app.screen<UserProfilePage>()!!.requireView().findViewById<Button>(R.id.switchProfile).performClick()
        app.waitFor("the back-office menu") { menuTypes().first() == BottomMenuItem.Type.INDEXES }
        // Switching to the back office fetches new notifications.
        assertTrue(requested("GET /m/ru/notification/new", 200))
        app.settle()
        // Index 4 opens the profile page in the back-office menu too.
        tab(4)
        app.waitFor("the profile page") { app.screen<UserProfilePage>()?.view?.findViewById<Button>(R.id.switchProfile) != null }
        app.screen<UserProfilePage>()!!.requireView().findViewById<Button>(R.id.switchProfile).performClick()
        app.waitFor("the shop menu") { menuTypes().first() == BottomMenuItem.Type.CATALOG }
    }

    @Test
    fun consumerIsRefusedTheBackOfficeWithAnAlert() {
        app = AppRun("Europe" to "RU")
        // Member 1000003 is a consumer, who is refused the back office.
        app.login("1000003", "clara2024")
        tab(4)
        app.waitFor("the profile page") { app.screen<UserProfilePage>()?.view?.findViewById<Button>(R.id.switchProfile) != null }
        app.screen<UserProfilePage>()!!.requireView().findViewById<Button>(R.id.switchProfile).performClick()
        app.waitFor("the access alert") { app.screen<AlertScreen>()?.view != null }
        assertEquals(app.activity.getString(R.string.error_dialog_access_title),
            app.screen<AlertScreen>()!!.requireView().findViewById<TextView>(R.id.tvTitle).text.toString())
        // The refused switch leaves the shop menu in place.
        assertEquals(BottomMenuItem.Type.CATALOG, menuTypes().first())
    }

    @Test
    fun lostNetworkRaisesTheNetworkAlert() {
        app = AppRun("Europe" to "RU")
        // the system creates the service the activity started; its ping (src/test/bin/ping, on the tests' PATH) gets no reply
        val intent = generateSequence { shadowOf(app.activity.application).nextStartedService }
            .first { it.component?.className == BackgroundService::class.java.name }
        // The sequence above pops started services until it reaches BackgroundService's intent; it
        // ends at the first null, so first() throws if that service was never started. create()
        // runs only onCreate.
        val service = Robolectric.buildService(BackgroundService::class.java, intent).create()
        try {
            app.waitFor("the network alert") { app.screen<AlertScreen>()?.view != null }
            assertEquals(app.activity.getString(R.string.error_dialog_network_title),
                app.screen<AlertScreen>()!!.requireView().findViewById<TextView>(R.id.tvTitle).text.toString())
        } finally {
            // Destroyed even when the wait fails, so the service does not keep running into later
            // tests.
            service.destroy()
        }
    }

    @Test
    fun tabsOpenTheirPagesAndBackReturnsToThePreviousTab() {
        loginAsBoris()
        app.waitFor("the catalog") { app.screen<CatalogCategoriesPage>()?.view != null }
        tab(1)
        app.waitFor("the search page") { app.screen<SearchPage>()?.view != null }
        app.settle()
        // Back from the search tab returns to the catalog on tab 0.
        app.activity.onBackPressed()
        app.waitFor("the catalog again") { app.screen<SearchPage>()?.isAdded != true && app.screen<CatalogCategoriesPage>()?.view != null }
        app.settle()
        // back on the first tab ends the app
        assertThrows(SecurityException::class.java) { app.activity.onBackPressed() }
        // The app exits with status 0, which NoExit recorded before it threw.
        assertEquals(listOf(0), noExit.exits)
    }
}
