/*
 * Runs the settings screens as the logged-in member 1000001. Each test starts with openSettings,
 * changes one setting through its own screen, and checks both the server's record of the member
 * and what the settings screen shows afterwards. The anna property re-reads that record from the
 * stub server on every use, so each check sees the server's current state. The list helpers work
 * in pairs: rows waits until every adapter item has a child view and returns their texts in list
 * order, and row maps a text back to the child at the same index.
 */
package com.garrorel.app

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.RadioButton
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.garrorel.app.common.BottomMenuFragment
import com.garrorel.app.common.NoteActionDialog
import com.garrorel.app.components.alerts.AlertScreen
import com.garrorel.app.components.auth.AuthScreen
import com.garrorel.app.components.main.MainScreen
import com.garrorel.app.components.profile.UserProfileFragment
import com.garrorel.app.components.settings.SettingsScreen
import com.garrorel.app.components.settings.email.EmailScreen
import com.garrorel.app.components.settings.messenger.MessengerScreen
import com.garrorel.app.components.settings.phone.PhoneScreen
import com.garrorel.app.components.settings.codePassword.CodePasswordScreen
import com.garrorel.app.components.settings.codePasswordSettings.CodePasswordSettingsScreen
import com.garrorel.app.components.settings.language.LanguagesScreen
import com.garrorel.app.components.settings.password.PasswordScreen
import com.garrorel.app.components.settings.personalData.PersonalDataScreen
import com.garrorel.app.components.settings.tags.EditTagDialog
import com.garrorel.app.components.settings.tags.TagsScreen
import com.garrorel.app.components.settings.notifications.NotificationsSimpleSettingsScreen
import com.garrorel.app.components.settings.profile.ProfileSettingsScreen
import com.garrorel.app.components.web.WebViewScreen
import com.garrorel.app.stubs.server.obj
import com.garrorel.app.stubs.server.arr
import com.garrorel.app.stubs.server.bool
import com.garrorel.app.stubs.server.str
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

class SettingsJobsTest : AppTest() {

    /**
     * Throws if the stub server has no member 1000001.
     */
    private val anna get() = app.server.member("1000001")!!

    /** Logs in as Anna, taps the PROFILE tab, then "Settings", and waits for the settings screen. */
    private fun openSettings(): View {
        // NoExit is installed before AppRun, so any exit the app attempts is turned into an
        // exception and does not end the test run.
        System.setSecurityManager(NoExit())
        app = AppRun("Europe" to "RU")
        app.login("1000001", "anna2024")
        app.screen<BottomMenuFragment>()!!.onMenuItemClick(4)  // what a tap on the PROFILE tab calls
        shown<UserProfileFragment>()
        // Settling the app before the tap means a tap on the settings row is not lost to pending
        // work from the tab switch.
        app.settle()
        app.screen<UserProfileFragment>()!!.requireView().findViewById<View>(R.id.profileItemSettings).performClick()
        return shown<SettingsScreen>()
    }

    private inline fun <reified T : Fragment> shown(): View {
        // The wait is labelled with the fragment's class name and lasts until that fragment has a
        // view.
        app.waitFor(T::class.java.simpleName) { app.screen<T>()?.view != null }
        return app.screen<T>()!!.requireView()
    }

    /** The texts of [id] in the rows of the list [list] of [view]. */
    private fun rows(view: View, list: Int, id: Int): List<String> {
        val rv = view.findViewById<RecyclerView>(list)
        // Every adapter item must have a child view, so child index i is adapter position i. An
        // empty list never satisfies this wait.
        app.waitFor("rows of the list") { rv.childCount > 0 && rv.childCount == rv.adapter!!.itemCount }
        return (0 until rv.childCount).map { rv.getChildAt(it).findViewById<TextView>(id).text.toString() }
    }

    /** The first row of the list [list] of [view] whose [id] shows [text]. */
    private fun row(view: View, list: Int, id: Int, text: String): View {
        val rv = view.findViewById<RecyclerView>(list)
        // When the text is absent, indexOf gives -1, getChildAt returns null, and the non-null
        // return type makes this line throw.
        return rv.getChildAt(rows(view, list, id).indexOf(text))
    }

    /** Every text [this] shows. */
    private fun View.texts(): List<String> = when (this) {
        is TextView -> listOf(text.toString())
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
        else -> emptyList()
    }

    @Test
    fun settingsShowContactsSubscriptionsAndCodeState() {
        val view = openSettings()
        // The order matters: other tests read the phone at index 0, the e-mail at 1 and Viber's
        // row at 4.
        assertEquals(listOf("79990000001", "anna@example.org", "anna_iv", "79990000001", "Viber", "Skype"), rows(view, R.id.rvContacts, R.id.tvContact))
        assertEquals(listOf("Events in your city", "News of the company", "Offers and discounts"), rows(view, R.id.rvSubscriptions, R.id.switchTitle))
        // The code password starts switched off.
        assertEquals("Off", view.findViewById<TextView>(R.id.tvCodePassword).text.toString())
    }

    @Test
    fun unsubscribeFromTheNews() {
        val view = openSettings()
        // The switch sits inside the row whose title is the news subscription.
        row(view, R.id.rvSubscriptions, R.id.switchTitle, "News of the company").findViewById<Switch>(R.id.switchItem).performClick()
        // The server's unsubscribed list must become exactly the single id "10".
        app.waitFor("the unsubscription") { anna.arr("unsubscribed").map { it.asString } == listOf("10") }
    }

    @Test
    fun hideEmail() {
        val view = openSettings()
        // The hide-e-mail row reuses the switch layout, so the Switch is found inside the row.
        val switch = view.findViewById<View>(R.id.settingsHideEmailSwitch).findViewById<Switch>(R.id.switchItem)
        switch.performClick()
        // The switch is expected to be unclickable while the change is in flight, so the wait
        // lasts for both the server flag and the switch being clickable again.
        app.waitFor("the e-mail hidden and the switch free again") { anna.bool("isEmailPrivate") && switch.isClickable }
        assertTrue(switch.isChecked)
    }

    @Test
    fun changePhone() {
        val settings = openSettings()
        row(settings, R.id.rvContacts, R.id.tvContact, "79990000001").performClick()
        val view = shown<PhoneScreen>()
        // Ten digits are typed without a country code.
        view.findViewById<EditText>(R.id.edPhone).setText("9161234567")
        view.findViewById<Button>(R.id.btnApplyChanges).performClick()
        app.waitFor("the phone screen to close") { app.screen<PhoneScreen>() == null }
        // The server stores the number with a leading 7: 9161234567 becomes 79161234567.
        assertEquals("79161234567", anna.str("phone"))
        // The first contact row shows the new number.
        assertEquals("79161234567", rows(settings, R.id.rvContacts, R.id.tvContact)[0])
        // Saved accounts are stored as "card:password" strings, and the phone change leaves this
        // list as it was.
        assertEquals(listOf("1000001:anna2024"), app.storage.accounts)  // the saved account keeps its password
    }

    @Test
    fun changeEmail() {
        val settings = openSettings()
        row(settings, R.id.rvContacts, R.id.tvContact, "anna@example.org").performClick()
        val view = shown<EmailScreen>()
        view.findViewById<EditText>(R.id.edEmail).setText("anna.new@example.org")
        view.findViewById<EditText>(R.id.edEmailAgain).setText("anna.new@example.org")
        view.findViewById<Button>(R.id.btnApplyChanges).performClick()
        app.waitFor("the e-mail screen to close") { app.screen<EmailScreen>() == null }
        // The e-mail is the second contact row.
        assertEquals("anna.new@example.org", rows(settings, R.id.rvContacts, R.id.tvContact)[1])
        // The locally stored e-mail follows the change.
        assertEquals("anna.new@example.org", app.storage.email)
    }

    @Test
    fun setViber() {
        val settings = openSettings()
        row(settings, R.id.rvContacts, R.id.tvContact, "Viber").performClick()
        val view = shown<MessengerScreen>()
        // The messenger screen is titled with the messenger whose row was tapped.
        assertEquals("Viber", view.findViewById<TextView>(R.id.toolbarTitle).text.toString())
        view.findViewById<EditText>(R.id.edMessenger).setText("anna_vb")
        view.findViewById<Button>(R.id.btnApplyChanges).performClick()
        app.waitFor("the messenger screen to close") { app.screen<MessengerScreen>() == null }
        // Viber's row now shows the entered handle.
        assertEquals("anna_vb", rows(settings, R.id.rvContacts, R.id.tvContact)[4])
    }

    @Test
    fun turnFingerprintLoginOn() {
        val view = openSettings()
        view.findViewById<View>(R.id.settingsItemFingerprint).performClick()
        // Tapping the whole row, not the switch, must store the fingerprint choice.
        app.waitFor("the stored choice") { app.storage.activeFingerprint }
        // The switch then shows the stored choice.
        assertTrue(view.findViewById<Switch>(R.id.fingerprintActive).isChecked)
    }

    @Test
    fun openReferrerProfile() {
        val view = openSettings()
        view.findViewById<View>(R.id.settingsItemReferrerProfile).performClick()
        // The expected URL carries the target page URL-encoded in its link parameter, with the
        // language last.
        val url = "https://ru.store.example/restApi/webview/link/?link=%2Fpersonal-new%2Ftools%2Frecommended%2F%3Flanguage%3Den"
        // Several web screens may be open, so the check looks for the last one loaded with this
        // URL that has a view.
        val web = { app.fragments().filterIsInstance<WebViewScreen>().lastOrNull { it.arguments?.getString("url") == url && it.view != null } }
        app.waitFor("the referrer profile page") { web() != null }
        assertEquals("Referrer profile", web()!!.requireView().findViewById<TextView>(R.id.toolbarTitle).text.toString())
    }

    @Test
    fun changeSurname() {
        val settings = openSettings()
        settings.findViewById<View>(R.id.settingsItemPersonalData).performClick()
        val view = shown<PersonalDataScreen>()
        assertEquals("Ivanova", view.findViewById<EditText>(R.id.edSurname).text.toString())
        view.findViewById<EditText>(R.id.edSurname).setText("Petrova")
        // A reason is picked before applying.
        view.findViewById<RadioButton>(R.id.rbReason1).performClick()
        view.findViewById<Button>(R.id.btnApplyChanges).performClick()
        app.waitFor("the personal data screen to close") { app.screen<PersonalDataScreen>() == null }
        // The server's last name changes to the new value.
        assertEquals("Petrova", anna.str("nameLast"))
    }

    @Test
    fun changePassword() {
        val settings = openSettings()
        settings.findViewById<View>(R.id.settingsItemChangePassword).performClick()
        val view = shown<PasswordScreen>()
        view.findViewById<EditText>(R.id.edCurrentPassword).setText("anna2024")
        view.findViewById<EditText>(R.id.edPassword).setText("anna2025")
        view.findViewById<EditText>(R.id.edPasswordAgain).setText("anna2025")
        view.findViewById<View>(R.id.btnApplyChanges).performClick()
        // The password screen must close before the server's copy is checked.
        app.waitFor("the password screen to close") { app.screen<PasswordScreen>() == null }
        assertEquals("anna2025", anna.str("password"))
        // the login screen's account picker fills the new password
        app.screen<UserProfileFragment>()!!.requireView().findViewById<View>(R.id.profileItemLogOut).performClick()
        app.waitFor("the login screen") { app.screen<MainScreen>() == null && app.screen<AuthScreen>()?.view != null }
        val auth = app.screen<AuthScreen>()!!.requireView()
        auth.findViewById<EditText>(R.id.etCc).setText("")
        auth.findViewById<EditText>(R.id.etCc).performClick()
        val accounts = shadowOf(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).view as RecyclerView
        // The first saved account is bound by hand and clicked, as in the logout test.
        accounts.adapter!!.createViewHolder(accounts, 0).also { accounts.adapter!!.bindViewHolder(it, 0) }.itemView.findViewById<View>(R.id.tvName).performClick()
        // The saved account now holds the new password.
        assertEquals("anna2025", auth.findViewById<EditText>(R.id.password).text.toString())
        auth.findViewById<View>(R.id.login).performClick()
        app.waitFor("the main screen") { app.screen<MainScreen>()?.view != null }
    }

    @Test
    fun chooseConsultationLanguage() {
        val settings = openSettings()
        settings.findViewById<View>(R.id.settingsConsultationsLanguage).performClick()
        val view = shown<LanguagesScreen>()
        // The row is found by the checkbox's own text, since CheckBox is a TextView.
        row(view, R.id.rvLanguages, R.id.checkboxLanguage, "English").findViewById<CheckBox>(R.id.checkboxLanguage).performClick()
        view.findViewById<Button>(R.id.btnApplyChanges).performClick()
        app.waitFor("the languages screen to close") { app.screen<LanguagesScreen>() == null }
        // Languages are stored as id strings; English alone gives ["1"].
        assertEquals(listOf("1"), anna.arr("languages").map { it.asString })
        // The settings row shows the chosen language's name.
        assertEquals("English", settings.findViewById<TextView>(R.id.tvConsultationsLanguage).text.toString())
        // reopened, English is unticked and Deutsch ticked
        settings.findViewById<View>(R.id.settingsConsultationsLanguage).performClick()
        val again = shown<LanguagesScreen>()
        row(again, R.id.rvLanguages, R.id.checkboxLanguage, "English").findViewById<CheckBox>(R.id.checkboxLanguage).performClick()
        row(again, R.id.rvLanguages, R.id.checkboxLanguage, "Deutsch").findViewById<CheckBox>(R.id.checkboxLanguage).performClick()
        again.findViewById<Button>(R.id.btnApplyChanges).performClick()
        app.waitFor("the languages screen to close") { app.screen<LanguagesScreen>() == null }
        // With English unticked and Deutsch ticked, only Deutsch's id "3" remains.
        assertEquals(listOf("3"), anna.arr("languages").map { it.asString })
    }

    @Test
    fun renameStructureAndLeadTags() {
        val settings = openSettings()
        settings.findViewById<View>(R.id.settingsItemTags).performClick()
        val view = shown<TagsScreen>()
        /** Renames the tag [from] of the shown tab to [to]; waits for the server's list [key] and the screen to show it. */
        fun rename(from: String, to: String, key: String) {
            app.waitFor("the tag $from") { rows(view, R.id.tagsSettingsShowTagsRecycler, R.id.settingsTagText).contains(from) }
            row(view, R.id.tagsSettingsShowTagsRecycler, R.id.settingsTagText, from).performClick()
            app.waitFor("the tag actions") { app.screen<NoteActionDialog>()?.view != null }
            app.screen<NoteActionDialog>()!!.requireView().findViewById<View>(R.id.edit).performClick()
            val dialog = shown<EditTagDialog>()
            dialog.findViewById<EditText>(R.id.etEditTag).setText(to)
            dialog.findViewById<View>(R.id.tvEditTagApply).performClick()
            // key names the server list that must gain a tag with the new name: structureTags or
            // leadTags.
            app.waitFor("the renamed tag") { anna.arr(key).any { it.asJsonObject.str("name") == to } }
            // The screen must show the new name too, not only the server.
            app.waitFor("the renamed tag shown") { rows(view, R.id.tagsSettingsShowTagsRecycler, R.id.settingsTagText).contains(to) }
        }
        // The structure tab is shown first, so its tag is renamed before the tab switch.
        rename("Active", "Very active", "structureTags")
        // The leads tab reuses the same recycler for its own tags.
        view.findViewById<View>(R.id.leadsTagsTab).performClick()
        rename("Warm", "Hot", "leadTags")
    }

    @Test
    fun setCodePassword() {
        val settings = openSettings()
        settings.findViewById<View>(R.id.settingsItemCodePassword).performClick()
        shown<CodePasswordSettingsScreen>().findViewById<View>(R.id.btnSetCodePassword).performClick()
        val code = shown<CodePasswordScreen>().findViewById<EditText>(R.id.edCodePassword)
        // The code is entered twice into the same field: first the new code, then its
        // confirmation.
        code.setText("1234")
        code.setText("1234")
        // The code is stored and the entry screen closes.
        app.waitFor("the code stored") { anna.str("codePassword") == "1234" && app.screen<CodePasswordScreen>() == null }
        // The back button of the code settings screen returns to settings.
        shown<CodePasswordSettingsScreen>().findViewById<View>(R.id.backCodePassword).performClick()
        // Settings must show the code as On.
        app.waitFor("the settings to show the code on") { settings.findViewById<TextView>(R.id.tvCodePassword).text.toString() == "On" }
    }

    @Test
    fun changeAvatar() {
        val settings = openSettings()
        settings.findViewById<View>(R.id.settingsItemChangeProfileAvatar).performClick()
        // The permission request is read from the activity's shadow.
        val ask = shadowOf(app.activity).lastRequestedPermission  // the user allows the access the app asks for
        // Only read access to external storage is requested.
        assertEquals(listOf(Manifest.permission.READ_EXTERNAL_STORAGE), ask.requestedPermissions.toList())
        // The grant is delivered by calling the activity's result callback directly.
        app.activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        var picker: Intent? = null
        // nextStartedActivityForResult removes each intent it returns, so the first ACTION_PICK
        // intent found is kept through later polls that return nothing or another intent.
        app.waitFor("the image picker") { picker = shadowOf(app.activity).nextStartedActivityForResult?.intent?.takeIf { it.action == Intent.ACTION_PICK } ?: picker; picker != null }
        val file = File(app.activity.cacheDir, "me.png")
        // A 4x4 PNG is written to the cache as the picked image.
        file.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The picker's result points at that file.
        shadowOf(app.activity).receiveResult(picker!!, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // The server must receive these exact bytes.
        app.waitFor("the upload") { app.server.uploads.values.any { it.contentEquals(file.readBytes()) } }
        // The member's avatar must end in .png.
        assertTrue(anna.str("avatar").endsWith(".png"))
    }

    @Test
    fun hidePhoneInProfileSettings() {
        val settings = openSettings()
        settings.findViewById<View>(R.id.settingsItemProfile).performClick()
        val view = shown<ProfileSettingsScreen>()
        // The phone field is formatted, so only its digits are compared.
        assertEquals("79990000001", view.findViewById<EditText>(R.id.settingsProfilePhone).text.toString().filter { it.isDigit() })
        // The container is tapped, not a switch inside it, and ok saves the change.
        view.findViewById<View>(R.id.settingsProfileHidePhoneContainer).performClick()
        view.findViewById<View>(R.id.ok).performClick()
        app.waitFor("the profile settings to close") { app.screen<ProfileSettingsScreen>() == null }
        // The server now marks the phone as private.
        assertTrue(anna.bool("isPhonePrivate"))
    }

    @Test
    fun turnPromoNotificationsOff() {
        val settings = openSettings()
        settings.findViewById<View>(R.id.settingsItemNotifications).performClick()
        val switch = shown<NotificationsSimpleSettingsScreen>().findViewById<Switch>(R.id.nSimpleSettingsPromoSwitch)
        // Promotional notifications start switched on.
        assertTrue(switch.isChecked)
        switch.performClick()
        // The server's PUSH_PROMO setting must become "0", and the switch must be clickable again.
        app.waitFor("the promotions off and the switch free again") { anna.obj("settings").str("PUSH_PROMO") == "0" && switch.isClickable }
    }

    @Test
    fun refusedChangesAreNotSaved() {
        val settings = openSettings()
        // a wrong current password is marked and nothing is changed
        settings.findViewById<View>(R.id.settingsItemChangePassword).performClick()
        val password = shown<PasswordScreen>()
        password.findViewById<EditText>(R.id.edCurrentPassword).setText("wrong1")
        password.findViewById<EditText>(R.id.edPassword).setText("anna2025")
        password.findViewById<EditText>(R.id.edPasswordAgain).setText("anna2025")
        // A wrong current password is refused.
        password.findViewById<View>(R.id.btnApplyChanges).performClick()
        // The refusal is marked on the screen.
        app.waitFor("the wrong password marked") { password.findViewById<View>(R.id.wrongCurrentPassword).visibility == View.VISIBLE }
        // The server still holds the old password.
        assertEquals("anna2024", anna.str("password"))
        // backPhone is the id of the password screen's back button.
        password.findViewById<View>(R.id.backPhone).performClick()
        // an e-mail the server refuses: its error is shown and the screen stays
        row(settings, R.id.rvContacts, R.id.tvContact, "anna@example.org").performClick()
        val email = shown<EmailScreen>()
        // An address containing a space is refused by the server, not by the screen.
        email.findViewById<EditText>(R.id.edEmail).setText("anna new@example.org")
        email.findViewById<EditText>(R.id.edEmailAgain).setText("anna new@example.org")
        email.findViewById<Button>(R.id.btnApplyChanges).performClick()
        // The alert's texts are collected from its whole view tree, since its message layout is
        // not fixed here.
        app.waitFor("the error") { app.screen<AlertScreen>()?.view?.texts().orEmpty().contains("The settings could not be saved: Wrong e-mail") }
        // After the error the e-mail screen stays open.
        assertTrue(app.screen<EmailScreen>() != null)
        // The settings list keeps the old e-mail.
        assertEquals("anna@example.org", rows(settings, R.id.rvContacts, R.id.tvContact)[1])
    }

    @Test
    fun differentCodesAreRefused() {
        val settings = openSettings()
        settings.findViewById<View>(R.id.settingsItemCodePassword).performClick()
        shown<CodePasswordSettingsScreen>().findViewById<View>(R.id.btnSetCodePassword).performClick()
        val view = shown<CodePasswordScreen>()
        view.findViewById<EditText>(R.id.edCodePassword).setText("1234")
        // The second entry differs from the first.
        view.findViewById<EditText>(R.id.edCodePassword).setText("4321")
        // A mismatch replaces the screen's title with the message.
        assertEquals("The codes do not match", view.findViewById<TextView>(R.id.codePasswordTitle).text.toString())
        // Pending work must finish before the server's request log is read.
        app.settle()
        // No infoCode call may have been sent, whatever its query.
        assertFalse(app.server.requests.any { it.startsWith("POST /m/ru/infoCode/") })
    }
}
