/*
 * Drives the app through region choice, login, logout and password restore, acting only through
 * views, dialogs and the activity as a user would. Results are checked against what the screens
 * show, the app's storage and the stub server. Each test builds a fresh AppRun. When it passes a
 * continent and country pair, the test expects to start at the login screen. Without one, it
 * expects the region list. The helpers work together: regionRow maps a shown text to a list
 * position, tapRegion clicks that row once it is laid out, assertRestarts absorbs the process exit
 * a region change ends in, and alert reads and closes the app's alert screen.
 */
package com.garrorel.app

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garrorel.app.common.BottomMenuFragment
import com.garrorel.app.components.alerts.AlertScreen
import com.garrorel.app.components.auth.AuthChangePasswordScreen
import com.garrorel.app.components.auth.AuthRestoreCodeScreen
import com.garrorel.app.components.auth.AuthRestorePasswordScreen
import com.garrorel.app.components.auth.AuthScreen
import com.garrorel.app.components.auth.AuthSuccess
import com.garrorel.app.components.main.MainScreen
import com.garrorel.app.components.profile.UserProfileFragment
import com.garrorel.app.components.reg.RegScreen
import com.garrorel.app.components.regions.RegionScreen
import com.garrorel.app.components.regions.items.Level1Item
import com.garrorel.app.components.regions.items.Level2Item
import com.garrorel.app.components.regions.items.Level3Item
import com.garrorel.app.components.web.WebViewScreen
import eu.davidea.flexibleadapter.FlexibleAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Region and language choice, login, logout and password restore, driven from the app's start. */
class RegionAuthJobsTest : AppTest() {

    @Test
    fun firstStartSavesTheChosenRegionAndRestartsTheApp() {
        // No region pair is given, so the test expects the region list as the first screen.
        app = AppRun()
        // The Europe row may not be in the adapter yet, so the first tap waits for it.
        app.waitFor("the regions") { regionRow("Europe") != null }
        // Each tap goes one level deeper: continent, then country, then language; only the
        // language tap is expected to end in a restart.
        tapRegion("Europe")
        tapRegion("Czechia")
        assertRestarts { tapRegion("English") }
        // The continent is stored as its shown label and the country as a code. Both locale and
        // language take the chosen language's code, so choosing English in Czechia stores "en"
        // twice and not "cs".
        assertEquals(listOf("Europe", "CZ", "en", "en"),
            listOf(app.storage.continentId, app.storage.countryId, app.storage.localeId, app.storage.langId))
    }

    @Test
    fun regionChangedFromTheProfileRestartsTheApp() {
        // The seeded pair skips the region list, which the test needs because it logs in straight
        // away.
        app = AppRun("Europe" to "RU")
        app.login("1000001", "anna2024")
        // The region row of the profile reopens RegionScreen with the stored choice already
        // expanded.
        openProfile().findViewById<View>(R.id.region).performClick()
        // the current region is shown open: Europe, Russia, English
        app.waitFor("the current region") { regionRow("Русский") != null }
        // When opened from the profile, the region screen must offer a back button; the assertion
        // fails if it is hidden or gone.
        assertEquals(View.VISIBLE, app.screen<RegionScreen>()!!.requireView().findViewById<View>(R.id.back).visibility)
        // The Russian language row is found by its display text, which regionRow compares with
        // Level3Item.langId.lang_name.
        assertRestarts { tapRegion("Русский") }
        // Only the country, locale and language are checked here; the stored continent is left
        // unasserted.
        assertEquals(listOf("RU", "ru", "ru"), listOf(app.storage.countryId, app.storage.localeId, app.storage.langId))
    }

    @Test
    fun logOutAndLogBackInWithTheSavedAccount() {
        app = AppRun("Europe" to "RU")
        app.login("1000001", "anna2024")
        // Log out from the profile page that openProfile returns.
        openProfile().findViewById<View>(R.id.profileItemLogOut).performClick()
        // Both halves are needed: the wait must not end while MainScreen is still attached beside
        // the new login screen.
        app.waitFor("the login screen") { app.screen<MainScreen>() == null && app.screen<AuthScreen>()?.view != null }
        // The logout call must have reached the server and been answered with 200.
        assertServed("POST /b/auth/logout/")
        // After logout the stored access token is empty.
        assertEquals("", app.storage.accessToken)

        val auth = app.screen<AuthScreen>()!!.requireView()
        // The card field is emptied first because the test expects a tap on an empty field to open
        // the saved-account picker as an AlertDialog.
        auth.findViewById<EditText>(R.id.etCc).setText("")
        auth.findViewById<EditText>(R.id.etCc).performClick()
        // The picker's custom view is the RecyclerView of saved accounts, reached through the
        // dialog's shadow.
        val accounts = shadowOf(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).view as RecyclerView
        // The holder for position 0 is created and bound by hand, so the first saved account can
        // be clicked without depending on the dialog's layout.
        val holder = accounts.adapter!!.createViewHolder(accounts, 0).also { accounts.adapter!!.bindViewHolder(it, 0) }
        holder.itemView.findViewById<TextView>(R.id.tvName).performClick()
        // Picking the account fills its saved password, which shows that logout kept the account
        // and its password.
        assertEquals("anna2024", auth.findViewById<EditText>(R.id.password).text.toString())
        auth.findViewById<View>(R.id.login).performClick()
        app.waitFor("the main screen") { app.screen<MainScreen>()?.view != null }
    }

    @Test
    fun loginRejectsShortFieldsAndWrongPassword() {
        app = AppRun("Europe" to "RU")
        app.waitFor("the login screen") { app.screen<AuthScreen>()?.view != null }
        val auth = app.screen<AuthScreen>()!!.requireView()
        // With a five-digit card number, the login button stays disabled even though the password
        // is acceptable.
        auth.findViewById<EditText>(R.id.etCc).setText("10000")
        auth.findViewById<EditText>(R.id.password).setText("anna2024")
        assertFalse(auth.findViewById<View>(R.id.login).isEnabled)
        // Seven digits make the card number long enough, so the click reaches the server, which
        // refuses the wrong password.
        auth.findViewById<EditText>(R.id.etCc).setText("1000001")
        auth.findViewById<EditText>(R.id.password).setText("wrong-pass")
        auth.findViewById<View>(R.id.login).performClick()
        assertEquals(app.activity.getString(R.string.text_for_error_wrong_data_password), alert())
        // After the refusal the button is enabled again, so the user can retry.
        assertTrue(auth.findViewById<View>(R.id.login).isEnabled)
        // The password field's background drawable is expected at level 2, the same level the
        // registration test expects on a refused first-name field.
        assertEquals(2, auth.findViewById<EditText>(R.id.password).background.level)
    }

    @Test
    fun restoreRequestSendsTheEmailAndOpensTheCodeScreen() {
        app = AppRun("Europe" to "RU")
        // Card 1000002 is paired with the e-mail the next test shows the server accepts for it.
        requestRestore("1000002", "boris@example.org")
        // The confirmation text is the format string filled with the e-mail that was typed.
        assertEquals(app.activity.getString(R.string.text_for_password_restore_message, "boris@example.org"), alert())
        app.waitFor("the code screen") { app.screen<AuthRestoreCodeScreen>()?.view != null }
        assertServed("POST /b/auth/change_password_request/")
    }

    @Test
    fun restoreRequestWithAnotherEmailIsRefused() {
        app = AppRun("Europe" to "RU")
        // An e-mail that does not belong to card 1000002 is refused by the server.
        val restore = requestRestore("1000002", "anna@example.org")
        assertEquals(app.activity.getString(R.string.text_for_error_wrong_data_email), alert())
        // After the refusal the restore button is enabled again.
        assertTrue(restore.findViewById<View>(R.id.btRestore).isEnabled)
        // An address with nothing after the @ disables the button, so validity is checked as the
        // user types and not only on submit.
        restore.findViewById<EditText>(R.id.email).setText("boris@")
        assertFalse(restore.findViewById<View>(R.id.btRestore).isEnabled)
    }

    @Test
    fun newPasswordIsSetWithTheCodeFromTheEmailLink() {
        app = AppRun("Europe" to "RU")
        requestRestore("1000002", "boris@example.org")
        // Only the dismissal matters here; the alert's text is checked in another test.
        alert() // "check your e-mail"
        app.waitFor("the code screen") { app.screen<AuthRestoreCodeScreen>()?.view != null }
        // The stub server keeps the code it issued for each card number, so the test can build the
        // link a user would receive.
        val code = app.server.resetCodes.getValue("1000002")
        // The code arrives as a query parameter of a link delivered to the running activity.
        openLink("https://ru.shop-store.example/personal/?code=$code")
        val codeScreen = app.screen<AuthRestoreCodeScreen>()!!.requireView()
        // The code screen fills etConfirmCode from the link, so the test waits for the exact
        // issued code to appear.
        app.waitFor("the code from the link") { codeScreen.findViewById<EditText>(R.id.etConfirmCode).text.toString() == code }
        codeScreen.findViewById<View>(R.id.btContinue).performClick()
        app.waitFor("the new password screen") { app.screen<AuthChangePasswordScreen>()?.view != null }
        val change = app.screen<AuthChangePasswordScreen>()!!.requireView()
        change.findViewById<EditText>(R.id.password).setText("boris-new")
        // A confirmation that differs from the password by one character keeps btSetup disabled.
        change.findViewById<EditText>(R.id.confirm_password).setText("boris-ne")
        assertFalse(change.findViewById<View>(R.id.btSetup).isEnabled)
        change.findViewById<EditText>(R.id.confirm_password).setText("boris-new")
        change.findViewById<View>(R.id.btSetup).performClick()
        app.waitFor("the success screen") { app.screen<AuthSuccess>()?.view != null }
        app.screen<AuthSuccess>()!!.requireView().findViewById<View>(R.id.tvEnter).performClick()
        // The wait ends only when neither the success screen nor the change screen remains.
        app.waitFor("the login screen") { app.screen<AuthSuccess>() == null && app.screen<AuthChangePasswordScreen>() == null }
        // Logging in with the new password shows that the server stored it.
        app.login("1000002", "boris-new")
    }

    @Test
    fun wrongCodeIsRefused() {
        app = AppRun("Europe" to "RU")
        requestRestore("1000002", "boris@example.org")
        alert() // "check your e-mail"
        app.waitFor("the code screen") { app.screen<AuthRestoreCodeScreen>()?.view != null }
        val codeScreen = app.screen<AuthRestoreCodeScreen>()!!.requireView()
        // A 31-character code keeps Continue disabled.
        codeScreen.findViewById<EditText>(R.id.etConfirmCode).setText("0".repeat(31))
        assertFalse(codeScreen.findViewById<View>(R.id.btContinue).isEnabled)
        // A 32-character code is accepted by the code screen without a server check. Such a code
        // is refused only when the new password is submitted.
        codeScreen.findViewById<EditText>(R.id.etConfirmCode).setText("0".repeat(32))
        codeScreen.findViewById<View>(R.id.btContinue).performClick()
        app.waitFor("the new password screen") { app.screen<AuthChangePasswordScreen>()?.view != null }
        val change = app.screen<AuthChangePasswordScreen>()!!.requireView()
        change.findViewById<EditText>(R.id.password).setText("boris-new")
        change.findViewById<EditText>(R.id.confirm_password).setText("boris-new")
        change.findViewById<View>(R.id.btSetup).performClick()
        // The server rejects the new password because the code was never issued, and the alert
        // shows the set-password error.
        assertEquals(app.activity.getString(R.string.text_for_set_new_password_error), alert())
        // The button is re-enabled so the user can try again.
        assertTrue(change.findViewById<View>(R.id.btSetup).isEnabled)
    }

    @Test
    fun getPasswordOpensTheWebPage() {
        app = AppRun("Europe" to "RU")
        app.waitFor("the login screen") { app.screen<AuthScreen>()?.view != null }
        // The get-password link opens a WebViewScreen instead of a native screen.
        app.screen<AuthScreen>()!!.requireView().findViewById<View>(R.id.tvGetPassword).performClick()
        app.waitFor("the web page") { app.screen<WebViewScreen>()?.view != null }
        // The shadowed WebView reports the last URL the screen loaded.
        val url = shadowOf(app.screen<WebViewScreen>()!!.requireView().findViewById<WebView>(R.id.webView)).lastLoadedUrl
        // The target page travels URL-encoded inside the link parameter, so the prefix is compared
        // in encoded form.
        assertTrue(url, url.startsWith("https://ru.members.example/restApi/webview/link/?link=%2Fregistration%2Fpasswordchange.php"))
        // The language parameter is the last part of the encoded target.
        assertTrue(url, url.endsWith("language%3Den"))
    }

    @Test
    fun loginLeadsToRegistrationAndBack() {
        app = AppRun("Europe" to "RU")
        app.waitFor("the login screen") { app.screen<AuthScreen>()?.view != null }
        // Go from login to registration and back with its authorize link.
        app.screen<AuthScreen>()!!.requireView().findViewById<View>(R.id.tvRegister).performClick()
        app.waitFor("the registration screen") { app.screen<RegScreen>()?.view != null }
        app.screen<RegScreen>()!!.requireView().findViewById<View>(R.id.tvAuthorize).performClick()
        // RegScreen must be gone as well, so a login screen still sitting underneath the
        // registration screen does not end the wait.
        app.waitFor("the login screen") { app.screen<RegScreen>() == null && app.screen<AuthScreen>()?.view != null }
    }

    // HELPERS

    private fun regionRow(text: String): Int? {
        // Returns null while the region screen, its view, its recycler or a FlexibleAdapter
        // adapter is missing, so the function can be used inside wait conditions before the screen
        // exists.
        val adapter = app.screen<RegionScreen>()?.view?.findViewById<RecyclerView>(R.id.recycler)?.adapter as? FlexibleAdapter<*> ?: return null
        // Positions span all three levels in adapter order, and the first match wins. A continent
        // is matched by its name, a country by countryName and a language by lang_name.
        return (0 until adapter.itemCount).firstOrNull {
            when (val item = adapter.getItem(it)) {
                is Level1Item -> item.continent == text
                is Level2Item -> item.countryName == text
                is Level3Item -> item.langId.lang_name == text
                else -> false
            }
        }
    }

    /** Taps the row of the region list that shows [text], as a user does. */
    private fun tapRegion(text: String) {
        // Assumes the region screen is already shown; otherwise the !! throws.
        val recycler = app.screen<RegionScreen>()!!.requireView().findViewById<RecyclerView>(R.id.recycler)
        // findViewHolderForAdapterPosition returns null for rows not currently attached, so the
        // wait lasts until the row has a view that can be clicked.
        app.waitFor("the row $text") { regionRow(text)?.let { recycler.findViewHolderForAdapterPosition(it) } != null }
        // The position is looked up again because the list may have changed since the wait's last
        // check.
        recycler.findViewHolderForAdapterPosition(regionRow(text)!!)!!.itemView.performClick()
        app.waitFor("the list after $text") { true }
    }

    /**
     * Runs [tap], which ends in the app's restart: NoExit turns restartApp()'s exitProcess(0) into
     * an exception. Asserts the exit and that the launcher intent was started again.
     */
    private fun assertRestarts(tap: () -> Unit) {
        // NoExit is installed only around the tap, so exits outside it are not intercepted here.
        val noExit = NoExit()
        System.setSecurityManager(noExit)
        try {
            tap()
            // The tap may return before the restart, so the test waits, with 5 passed as waitFor's
            // extra argument, until an exit is recorded.
            app.waitFor("the restart", 5) { noExit.exits.isNotEmpty() }
        } catch (e: Throwable) {
            // An exception is swallowed only if an exit was recorded, such as the one NoExit
            // raises. Any other failure is rethrown.
            if (noExit.exits.isEmpty()) throw e
        } finally {
            // The security manager is cleared even when the tap fails, so later code runs without
            // NoExit.
            System.setSecurityManager(null)
        }
        // Exactly one exit, with status 0, must have happened; a second exit or another status
        // fails.
        assertEquals(listOf(0), noExit.exits)
        // nextStartedActivity is the intent the activity launched for the restart.
        val restart = shadowOf(app.activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, restart.component?.className)
        assertTrue(restart.hasCategory(Intent.CATEGORY_LAUNCHER))
        // The flags must be exactly these two, so any extra flag fails the check.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.flags)
    }

    /** Asserts that the server answered [call] ("METHOD /path", query left out) with [status]. */
    private fun assertServed(call: String, status: Int = 200) =
        assertTrue(app.server.requests.toString(), app.server.requests.any { it.replace(Regex("\\?\\S*"), "") == "$call -> $status" })

    /**
     * Shared by tests that act from the profile page after logging in.
     */
    private fun openProfile(): View {
        app.waitFor("the bottom menu") { app.screen<BottomMenuFragment>()?.view != null }
        // Index 4 is passed to onMenuItemClick directly, the same call the settings tests use for
        // the profile tab, instead of tapping a menu view.
        app.screen<BottomMenuFragment>()!!.onMenuItemClick(4)
        app.waitFor("the profile page") { app.screen<UserProfileFragment>()?.view != null }
        return app.screen<UserProfileFragment>()!!.requireView()
    }

    /** The message of the alert the app shows; the user closes it. */
    private fun alert(): String {
        // Waits for an AlertScreen that has a view.
        app.waitFor("an alert") { app.screen<AlertScreen>()?.view != null }
        val alert = app.screen<AlertScreen>()!!
        alert.requireView().findViewById<View>(R.id.tvOk).performClick()
        app.waitFor("the alert closed") { app.screen<AlertScreen>() == null }
        // The message is read from the fragment reference kept before closing, because app.screen
        // returns null once the alert is gone.
        return alert.message
    }

    /**
     * Starts from the login screen and opens the restore screen through its tvRestore link.
     */
    private fun requestRestore(cc: String, email: String): View {
        app.waitFor("the login screen") { app.screen<AuthScreen>()?.view != null }
        app.screen<AuthScreen>()!!.requireView().findViewById<View>(R.id.tvRestore).performClick()
        app.waitFor("the restore screen") { app.screen<AuthRestorePasswordScreen>()?.view != null }
        val restore = app.screen<AuthRestorePasswordScreen>()!!.requireView()
        restore.findViewById<EditText>(R.id.cc).setText(cc)
        restore.findViewById<EditText>(R.id.email).setText(email)
        // Nothing is awaited after the click; callers wait for the alert or the code screen
        // themselves.
        restore.findViewById<View>(R.id.btRestore).performClick()
        // The restore view is returned so callers can check its button after an alert.
        return restore
    }

    /** A link the user opens while the app runs. */
    private fun openLink(link: String) {
        // onNewIntent is protected in Activity, so reflection with isAccessible delivers the VIEW
        // intent to the running activity, as happens when a link arrives while the app is open.
        MainActivity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java).apply { isAccessible = true }
            .invoke(app.activity, Intent(Intent.ACTION_VIEW, Uri.parse(link)))
    }
}
