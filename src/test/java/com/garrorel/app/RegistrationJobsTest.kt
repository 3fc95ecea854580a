/*
 * Drives registration end to end against the stub server. It covers finding an adviser by card
 * number, phone or device location, filling the form, arriving from a referral link, and
 * registering another person from the profile tools. Most tests open registration from login with
 * openRegistration, settle an adviser on RegAdviserScreen, then call fillFormAndRegister, which
 * fills every field and returns the new card number shown on the success screen. The server's
 * record of the new member, read with app.server.member, is checked for its upline, city and
 * registeredBy fields. On the adviser screen the tests tap tvCancel both to search and to go on to
 * the form.
 */
package com.garrorel.app

import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garrorel.app.common.BottomMenuFragment
import com.garrorel.app.common.DatePickerDialog
import com.garrorel.app.common.GenderPickerDialog
import com.garrorel.app.components.alerts.AlertScreen
import com.garrorel.app.components.auth.AuthScreen
import com.garrorel.app.components.profile.UserProfileFragment
import com.garrorel.app.components.profile.tools.ProfileToolsScreen
import com.garrorel.app.components.reg.RegAdviserScreen
import com.garrorel.app.components.reg.RegFormScreen
import com.garrorel.app.components.reg.RegScreen
import com.garrorel.app.components.reg.RegSuccessScreen
import com.garrorel.app.components.reg.location.LocationScreen
import com.garrorel.app.utils.service.CoralLocationService
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Registration: adviser by card or phone, the form with the Places stand-in, link, profile, leaving. */
class RegistrationJobsTest : AppTest() {

    @Test
    fun registerWithAnAdviserFoundByCardNumber() {
        app = AppRun("Europe" to "RU")
        // tvCc picks the search by card number.
        openRegistration().findViewById<View>(R.id.tvCc).performClick()
        findAdviser("1000001")
        // The adviser's name is shown with the surname shortened to an initial.
        assertEquals("Anna I.", adviserScreen().findViewById<TextView>(R.id.tvName).text.toString())
        // With an adviser found, the same button leads on to the form.
        adviserScreen().findViewById<View>(R.id.tvCancel).performClick()
        val cc = fillFormAndRegister("Moscow", "new.member@example.org")
        // The new member's upline is the card number of the adviser chosen on the adviser screen.
        assertEquals("1000001", app.server.member(cc)!!.get("upline").asString)
        assertEquals("Moscow", app.server.member(cc)!!.get("city").asString)
        app.screen<RegSuccessScreen>()!!.requireView().findViewById<View>(R.id.tvEnter).performClick()
        // The default password of fillFormAndRegister logs the new member in.
        app.login(cc, "secret77")
    }

    @Test
    fun adviserIsFoundByPhoneOrReportedMissing() {
        app = AppRun("Europe" to "RU")
        openRegistration().findViewById<View>(R.id.tvPhone).performClick()
        app.waitFor("the adviser screen") { app.screen<RegAdviserScreen>()?.view != null }
        // A phone number this short is not yet searchable.
        adviserScreen().findViewById<EditText>(R.id.etValue).setText("+79999")
        // The button still reads Cancel for the short number.
        assertEquals(app.activity.getString(R.string.btn_cancel), adviserScreen().findViewById<TextView>(R.id.tvCancel).text.toString())
        adviserScreen().findViewById<EditText>(R.id.etValue).setText("+79990009999")
        // A full number that matches no member in the stub server ends in the not-found message.
        adviserScreen().findViewById<View>(R.id.tvCancel).performClick()
        app.waitFor("the not-found message") {
            adviserScreen().findViewById<TextView>(R.id.tvMessage).text.toString() == app.activity.getString(R.string.reg_adviser_not_found)
        }
        // A full number that belongs to member 1000002 finds that member.
        findAdviser("+79990000002")
        assertEquals("Boris P.", adviserScreen().findViewById<TextView>(R.id.tvName).text.toString())
    }

    @Test
    fun formChecksItsFieldsAndTheServerAnswer() {
        app = AppRun("Europe" to "RU")
        openRegistration().findViewById<View>(R.id.tvCc).performClick()
        findAdviser("1000001")
        adviserScreen().findViewById<View>(R.id.tvCancel).performClick()
        app.waitFor("the form") { app.screen<RegFormScreen>()?.view != null }
        val form = app.screen<RegFormScreen>()!!.requireView()
        // Only the consent switch is set, so every other field is still empty.
        form.findViewById<CompoundButton>(R.id.swConcern).isChecked = true
        form.findViewById<View>(R.id.btnAction).performClick()
        // The alert names the phone, even though the name fields are empty too.
        assertEquals(app.activity.getString(R.string.error_dialog_reg_invalid_phone_message), alertAndClose())
        // The empty first-name field is marked at drawable level 2, the level the login test
        // expects on a refused password.
        assertEquals(2, form.findViewById<EditText>(R.id.edNameFirst).background.level)
        // an e-mail already registered: the server refuses, the form says so
        fillFormAndRegister("Kazan", "anna@example.org", expectSuccess = false)
        // The client accepts the form, so this alert reflects the server's refusal.
        assertEquals(app.activity.getString(R.string.error_dialog_reg_invalid_fields_message), alertAndClose())
        // The server answered the registration with 400.
        assertServed("POST /b/reg/", 400)
    }

    @Test
    fun registerWithTheConsultantNearestToTheDevice() {
        app = AppRun("Europe" to "RU")
        val context = RuntimeEnvironment.getApplication()
        // Location must be enabled and permitted in the Robolectric environment before the
        // auto-choose option is tapped.
        shadowOf(context.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        openRegistration().findViewById<View>(R.id.tvAutoChoose).performClick()
        // Google's fused provider (absent here) hands a fix in Moscow to the bound service's callback
        val service = MainActivity::class.java.getDeclaredField("locationService").apply { isAccessible = true }.get(app.activity) as CoralLocationService
        (CoralLocationService::class.java.getDeclaredField("mLocationCallback").apply { isAccessible = true }.get(service) as LocationCallback)
            .onLocationResult(LocationResult.create(listOf(Location("fused").apply { latitude = 55.7; longitude = 37.6 })))
        // The adviser screen must show the member closest to that fix.
        app.waitFor("the nearest adviser") { app.screen<RegAdviserScreen>()?.view?.findViewById<TextView>(R.id.tvName)?.text?.toString() == "Anna I." }
        adviserScreen().findViewById<View>(R.id.tvCancel).performClick()
        val cc = fillFormAndRegister("Moscow", "nearby@example.org")
        // Choosing the nearest consultant records that member as the upline.
        assertEquals("1000001", app.server.member(cc)!!.get("upline").asString)
    }

    @Test
    fun referralLinkOpensTheFormWithItsAdviser() {
        app = AppRun("Europe" to "RU")
        app.waitFor("the login screen") { app.screen<AuthScreen>()?.view != null }
        // The link's path is a card number followed by .html, delivered through the protected
        // onNewIntent as in the restore tests.
        MainActivity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java).apply { isAccessible = true }
            .invoke(app.activity, Intent(Intent.ACTION_VIEW, Uri.parse("https://ru.shop-store.example/1000002.html")))
        // The form must open with that card number already in the invitation field, skipping the
        // adviser screen.
        app.waitFor("the form with the adviser") {
            app.screen<RegFormScreen>()?.view?.findViewById<EditText>(R.id.edInviteNumber)?.text?.toString() == "1000002"
        }
        val cc = fillFormAndRegister("Saint Petersburg", "referred@example.org")
        assertEquals("1000002", app.server.member(cc)!!.get("upline").asString)
        app.screen<RegSuccessScreen>()!!.requireView().findViewById<View>(R.id.tvEnter).performClick()
        // A guest who registered from a link returns to login, not to a logged-in screen.
        app.waitFor("the login screen") { app.screen<RegSuccessScreen>() == null && app.screen<AuthScreen>()?.view != null }
    }

    @Test
    fun memberRegistersANewStructureMemberFromTheProfile() {
        app = AppRun("Europe" to "RU")
        app.login("1000001", "anna2024")
        // Index 4 opens the profile page, as in the region tests.
        app.screen<BottomMenuFragment>()!!.onMenuItemClick(4)
        app.waitFor("the profile page") { app.screen<UserProfileFragment>()?.view != null }
        app.screen<UserProfileFragment>()!!.requireView().findViewById<View>(R.id.profileItemMyTools).performClick()
        app.waitFor("my tools") { app.screen<ProfileToolsScreen>()?.view != null }
        // regItem opens the registration form directly, and the helper waits for it.
        app.screen<ProfileToolsScreen>()!!.requireView().findViewById<View>(R.id.regItem).performClick()
        // password = null makes the helper check that the password fields are hidden instead of
        // filling them.
        val cc = fillFormAndRegister("Novosibirsk", "structure@example.org", password = null)
        val member = app.server.member(cc)!!
        // Both the upline and registeredBy are the logged-in member.
        assertEquals(listOf("1000001", "1000001"), listOf(member.get("upline").asString, member.get("registeredBy").asString))
        val success = app.screen<RegSuccessScreen>()!!.requireView()
        // The success screen shows the profile variant of its text.
        assertEquals(app.activity.getString(R.string.reg_success_from_profile), success.findViewById<TextView>(R.id.tvRegSucc).text.toString())
        success.findViewById<View>(R.id.tvEnter).performClick()
        // Leaving the success screen returns to the profile, not to login.
        app.waitFor("the profile again") { app.screen<RegSuccessScreen>() == null && app.screen<UserProfileFragment>()?.view != null }
        // The session still belongs to the registering member, not to the new card.
        assertEquals("1000001", app.storage.cc)
    }

    @Test
    fun leavingRegistrationReturnsToLogin() {
        app = AppRun("Europe" to "RU")
        openRegistration().findViewById<View>(R.id.back).performClick()
        app.waitFor("the login screen") { app.screen<RegScreen>() == null && app.screen<AuthScreen>()?.view != null }
    }

    // HELPERS

    private fun openRegistration(): View {
        app.waitFor("the login screen") { app.screen<AuthScreen>()?.view != null }
        app.settle() // the start's own routing to the login screen is over
        // The registration link on the login screen opens RegScreen.
        app.screen<AuthScreen>()!!.requireView().findViewById<View>(R.id.tvRegister).performClick()
        app.waitFor("the registration screen") { app.screen<RegScreen>()?.view != null }
        return app.screen<RegScreen>()!!.requireView()
    }

    /**
     * Throws if the adviser screen is not shown.
     */
    private fun adviserScreen() = app.screen<RegAdviserScreen>()!!.requireView()

    /** Types the card number or phone on the adviser screen and searches. */
    private fun findAdviser(value: String) {
        app.waitFor("the adviser screen") { app.screen<RegAdviserScreen>()?.view != null }
        // The value is typed into the same field whether it is a card number or a phone.
        adviserScreen().findViewById<EditText>(R.id.etValue).setText(value)
        adviserScreen().findViewById<View>(R.id.tvCancel).performClick()
        // A visible adviserContainer is the sign of a found adviser. A search that finds no one
        // never satisfies this wait, so the phone test checks misses through tvMessage instead.
        app.waitFor("the adviser") { adviserScreen().findViewById<View>(R.id.adviserContainer).visibility == View.VISIBLE }
    }

    /** Asserts that the server answered [call] ("METHOD /path", query left out) with [status]. */
    private fun assertServed(call: String, status: Int = 200) =
        assertTrue(app.server.requests.toString(), app.server.requests.any { it.replace(Regex("\\?\\S*"), "") == "$call -> $status" })

    /**
     * Same steps as alert in the region tests: the message is read from the fragment kept before
     * it closed.
     */
    private fun alertAndClose(): String {
        app.waitFor("an alert") { app.screen<AlertScreen>()?.view != null }
        val alert = app.screen<AlertScreen>()!!
        alert.requireView().findViewById<View>(R.id.tvOk).performClick()
        app.waitFor("the alert closed") { app.screen<AlertScreen>() == null }
        return alert.message
    }

    /**
     * Fills the form as a user does (the city through the location screen) and registers; returns
     * the new card number shown on the success screen.
     */
    private fun fillFormAndRegister(city: String, email: String, password: String? = "secret77", expectSuccess: Boolean = true): String {
        // Must be called while the form is open or about to open.
        app.waitFor("the form") { app.screen<RegFormScreen>()?.view != null }
        val form = app.screen<RegFormScreen>()!!.requireView()
        form.findViewById<EditText>(R.id.edNameLast).setText("Petrova")
        form.findViewById<EditText>(R.id.edNameFirst).setText("Maria")
        // The gender and date pickers are confirmed with whatever they preselect.
        form.findViewById<View>(R.id.tvGender).performClick()
        app.waitFor("the gender picker") { app.screen<GenderPickerDialog>()?.view != null }
        app.screen<GenderPickerDialog>()!!.requireView().findViewById<View>(R.id.tvOk).performClick()
        form.findViewById<View>(R.id.tvBirthday).performClick()
        app.waitFor("the date picker") { app.screen<DatePickerDialog>()?.view != null }
        app.screen<DatePickerDialog>()!!.requireView().findViewById<View>(R.id.tvOk).performClick()
        form.findViewById<View>(R.id.tvCity).performClick()
        app.waitFor("the location screen") { app.screen<LocationScreen>()?.view != null }
        val location = app.screen<LocationScreen>()!!.requireView()
        // Only the first four letters are typed, so the city must come from the location screen's
        // suggestions.
        location.findViewById<EditText>(R.id.edLocation).setText(city.take(4))
        val list = location.findViewById<RecyclerView>(R.id.list)
        app.waitFor("the places") { list.findViewHolderForAdapterPosition(0) != null }
        // The first suggestion is taken, so the wanted city must be the first match for its
        // four-letter prefix.
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // The location screen must close and tvCity must show the full city name.
        app.waitFor("the city") { app.screen<LocationScreen>() == null && form.findViewById<TextView>(R.id.tvCity).text.toString() == city }
        // Ten digits are typed, with no country code.
        form.findViewById<EditText>(R.id.edPhone).setText("9123456789")
        form.findViewById<EditText>(R.id.edEmail).setText(email)
        if (password != null) {
            form.findViewById<EditText>(R.id.edPassword).setText(password)
            form.findViewById<EditText>(R.id.edPasswordConfirmed).setText(password)
        } else assertFalse(form.findViewById<View>(R.id.edPassword).isShown)
        // The consent switch is set last, just before the submit click.
        form.findViewById<CompoundButton>(R.id.swConcern).isChecked = true
        form.findViewById<View>(R.id.btnAction).performClick()
        // For an expected failure the helper returns an empty string at once, and the caller reads
        // the alert.
        if (!expectSuccess) return ""
        app.waitFor("the success screen") { app.screen<RegSuccessScreen>()?.view != null }
        // The card number is shown grouped with spaces; these are removed before it is used in
        // lookups.
        val cc = app.screen<RegSuccessScreen>()!!.requireView().findViewById<TextView>(R.id.tvCc).text.toString().replace(" ", "")
        // Checked only after the success screen, so a successful flow must also have sent exactly
        // this call with 200.
        assertServed("POST /b/reg/")
        return cc
    }
}
