/*
 * Robolectric tests of the back office's lead flows. They cover the list and its tabs, the date
 * filter, creating and editing leads, the card's actions and note, importing from phone contacts,
 * and a lead's interactions. Most tests start through leads(), which launches the app, enters the
 * back office, switches to tab 2 and waits for exactly one new lead. Later steps tap views, await
 * fragments by type, and check either the list adapters' counts or the leads and interactions
 * app.server stores for member 1000001. The Contacts provider declared in the test class answers
 * the import screen's queries with one contact's data rows.
 */
package com.garrorel.app

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.garrorel.app.common.NoteActionDialog
import com.garrorel.app.common.NoteTabFragment
import com.garrorel.app.common.interactions.InteractionsScreen
import com.garrorel.app.components.indexes.IndexesPage
import com.garrorel.app.components.lead.LeadEditScreen
import com.garrorel.app.components.lead.info.LeadInfoOptionDialog
import com.garrorel.app.components.lead.info.LeadInfoScreen
import com.garrorel.app.components.lead.list.LeadArchiveScreen
import com.garrorel.app.components.lead.list.LeadImportScreen
import com.garrorel.app.components.lead.list.LeadFilterScreen
import com.garrorel.app.common.DatePickerWheelDialog
import com.garrorel.app.components.lead.list.LeadListOptionDialog
import com.garrorel.app.components.lead.list.LeadListPage
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Each test gets its own AppRun, through leads() or a helper built on it.
 */
class LeadJobsTest : AppTest() {
    /**
     * Waiting for exactly one row pins the seed. The default tab shows one new lead, and the
     * counts the tests later wait for (0, 2, 3) build on it.
     */
    private fun leads(): LeadListPage {
        app = AppRun("Europe" to "RU")
        app.backOffice()
        app.await<IndexesPage>()
        app.tab(2)
        val page = app.await<LeadListPage>()
        app.waitFor("the new leads") { app.listOf(page, R.id.list).adapter!!.itemCount == 1 }
        return page
    }

    /**
     * Looks member 1000001 up in app.server on every call, so assertions see changes the app made
     * since. The !! fails the test if the member is absent.
     */
    private fun anna() = app.server.member("1000001")!!
    /**
     * Scans the member's "leads" array afresh and returns null when no lead has that id. The
     * callers' !! then fails the test.
     */
    private fun lead(id: Int) = anna().getAsJsonArray("leads").map { it.asJsonObject }.find { it["id"].asInt == id }

    @Test
    fun leadListShowsTheNewLeadsAndTheArchive() {
        val page = leads()
        // The list must come from a GET on /b/leads/.
        assertEquals(true, app.requested("GET /b/leads/"))
        // the PAUSED tab shows Pavel and the archive button
        page.requireView().findViewById<TabLayout>(R.id.tabs).getTabAt(2)!!.select()
        // The same list view now shows the paused tab's rows, one of them in the seed.
        app.waitFor("the paused lead") { app.listOf(page, R.id.list).adapter!!.itemCount == 1 }
        page.requireView().findViewById<View>(R.id.btnLeadArchive).performClick()
        // await passes only if the archive screen opens.
        app.await<LeadArchiveScreen>()
    }

    @Test
    fun filterLeadsByCreationDates() {
        val page = leads()
        page.requireView().findViewById<View>(R.id.filter).performClick()
        val filter = app.await<LeadFilterScreen>().requireView()
        // an interval of today only: Olga came three days ago
        filter.findViewById<View>(R.id.intervalStructureFilter).performClick()
        // Two OK taps with the wheels untouched give an interval from today to today, as the
        // assertion after them checks.
        val picker = app.await<DatePickerWheelDialog>().requireView()
        picker.findViewById<View>(R.id.tvOk).performClick()
        picker.findViewById<View>(R.id.tvOk).performClick()
        // Today in day.month.year form, which must match the interval text the filter shows.
        // Date() uses the test machine's clock and zone.
        val today = java.text.SimpleDateFormat("dd.MM.yyyy").format(java.util.Date())
        assertEquals(app.activity.getString(R.string.filter_date_interval, today, today), filter.findViewById<TextView>(R.id.selectedInterval).text.toString())
        filter.findViewById<View>(R.id.accept).performClick()
        // The request must carry the dateFrom parameter, and the list must empty because the one
        // new lead is older than today.
        app.waitFor("the filtered list") { app.requested("GET /b/leads/?content=&dateFrom=") && app.listOf(page, R.id.list).adapter!!.itemCount == 0 }
    }

    @Test
    fun createLead() {
        val page = leads()
        // The list's addNew opens the options dialog, whose own addNew button opens the edit form.
        page.requireView().findViewById<android.view.View>(R.id.addNew).performClick()
        app.await<LeadListOptionDialog>().requireView().findViewById<Button>(R.id.addNew).performClick()
        val edit = app.await<LeadEditScreen>().requireView()
        edit.findViewById<EditText>(R.id.edNameFirst).setText("Nina")
        edit.findViewById<EditText>(R.id.edPhone).setText("9031234567")
        edit.findViewById<TextView>(R.id.ok).performClick()
        // Polls app.server until a lead with the entered first name exists.
        app.waitFor("the new lead") { anna().getAsJsonArray("leads").any { it.asJsonObject["nameFirst"].asString == "Nina" } }
        // The list grows from one row to two only after the app reloads it with the new lead.
        app.waitFor("the list with Nina") { app.listOf(page, R.id.list).adapter!!.itemCount == 2 }
    }

    /** Opens the first new lead's card (Olga, 11), then its options; returns the options dialog's view. */
    private fun olgasOptions(): View {
        // A null parent and position 0 open the first row, lead 11, as the request awaited next
        // shows.
        leads().onItemClick(null, 0)
        val card = app.await<LeadInfoScreen>()
        app.waitFor("the lead") { app.requested("GET /b/leads/11/") }
        // The options are tapped only after the card has requested lead 11 and the app has
        // settled.
        app.settle()
        card.requireView().findViewById<View>(R.id.options).performClick()
        return app.await<LeadInfoOptionDialog>().requireView()
    }

    @Test
    fun leadCardTakesTheLeadIntoWorkAndDropsItsNote() {
        // action1 changes the lead's status on the server to IN_WORK.
        olgasOptions().findViewById<Button>(R.id.action1).performClick()
        app.waitFor("the status") { lead(11)!!["status"].asString == "IN_WORK" }
        app.settle()
        // Olga's note exists: a tap on it offers edit and delete
        app.await<NoteTabFragment>().requireView().findViewById<View>(R.id.noteTab).performClick()
        app.await<NoteActionDialog>().requireView().findViewById<View>(R.id.delete).performClick()
        // A deleted note is stored as an empty string, so the "note" field still exists and reads
        // "".
        app.waitFor("the note deleted") { lead(11)!!["note"].asString == "" }
    }

    @Test
    fun editedLeadKeepsItsPhone() {
        // action2 opens the edit form filled with the lead's data.
        olgasOptions().findViewById<Button>(R.id.action2).performClick()
        val edit = app.await<LeadEditScreen>().requireView()
        edit.findViewById<EditText>(R.id.edNameLast).setText("Kuznetsova-Orlova")
        edit.findViewById<EditText>(R.id.edLocation).setText("Moscow")
        edit.findViewById<TextView>(R.id.ok).performClick()
        app.waitFor("the edited lead") { lead(11)!!["city"].asString == "Moscow" }
        // The phone is never touched in the form, yet it must still hold 79161112233 after the
        // save.
        assertEquals(listOf("Kuznetsova-Orlova", "79161112233"), listOf(lead(11)!!["nameLast"].asString, lead(11)!!["phone"].asString))
    }

    @Test
    fun importLeadsFromPhoneContacts() {
        // Registers the Contacts provider under the contacts authority, so the import screen's
        // queries reach it. READ_CONTACTS is granted before the screen opens.
        Robolectric.setupContentProvider(Contacts::class.java, ContactsContract.AUTHORITY)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS)
        val page = leads()
        page.requireView().findViewById<View>(R.id.addNew).performClick()
        app.await<LeadListOptionDialog>().requireView().findViewById<Button>(R.id.addNewFromContacts).performClick()
        val screen = app.await<LeadImportScreen>()
        val list = app.listOf(screen, R.id.list)
        // The provider's three rows share one contact_id, so they form a single list item.
        app.waitFor("the phone's contacts") { list.adapter!!.itemCount == 1 }
        // Selecting the row first is needed, since accept imports the chosen contacts.
        screen.onItemClick(null, 0)
        screen.requireView().findViewById<TextView>(R.id.accept).performClick()
        app.waitFor("the imported lead") { anna().getAsJsonArray("leads").any { it.asJsonObject["nameFirst"].asString == "Irina" } }
        val irina = anna().getAsJsonArray("leads").map { it.asJsonObject }.first { it["nameFirst"].asString == "Irina" }
        assertEquals("Volkova", irina["nameLast"].asString)
        assertEquals("79035556677", irina["phone"].asString)
        // The Telegram row's data3 value becomes the value of the first contactList entry.
        assertEquals("irina_v", irina.getAsJsonArray("contactList")[0].asJsonObject["value"].asString)
    }

    /** The phone's contacts: Irina Volkova with a phone and Telegram. */
    class Contacts : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
            MatrixCursor(projection).apply {
                // Builds one row by reading each projected column from a map. Unknown column names
                // give null, and "_id" takes the row count before the add, so the rows get 0, 1
                // and 2.
                fun row(mime: String, data1: String?, data3: String?) =
                    addRow(projection!!.map { mapOf("_id" to count, "contact_id" to "7", "mimetype" to mime, "data1" to data1, "data3" to data3, "display_name" to "Irina Volkova")[it] })
                // The row order is name, phone, then Telegram, using the import screen's own MIME
                // constants.
                row(LeadImportScreen.MIME_NAME, "Irina Volkova", null)
                row(LeadImportScreen.MIME_PHONE, "79035556677", null)
                row(LeadImportScreen.MIME_TELEGRAM, null, "irina_v")
            }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    @Test
    fun leadInteractions() {
        val page = leads()
        page.onItemClick(null, 0)
        val card = app.await<LeadInfoScreen>()
        app.waitFor("the lead") { app.requested("GET /b/leads/11/") }
        // Tab 1 of the card holds the lead's interactions.
        card.requireView().findViewById<TabLayout>(R.id.tabs).getTabAt(1)!!.select()
        val screen = app.await<InteractionsScreen>()
        // The seed holds two interactions for lead 11.
        app.waitFor("the interactions") { app.listOf(screen, R.id.list).adapter!!.itemCount == 2 }
        val text = screen.requireView().findViewById<EditText>(R.id.noteText)
        text.setText("Sent samples")
        // The IME's done action sends the note; no button is tapped.
        text.onEditorAction(EditorInfo.IME_ACTION_DONE)
        app.waitFor("the new interaction") { app.listOf(screen, R.id.list).adapter!!.itemCount == 3 }
        // app.server keys interactions by the lead id as the string "11".
        assertEquals(3, anna().getAsJsonObject("interactions").getAsJsonArray("11").size())
        app.settle()
        // a tap on an interaction offers edit and delete
        screen.onItemClick(null, 0)
        app.await<NoteActionDialog>().requireView().findViewById<View>(R.id.delete).performClick()
        // Both the server's array and the list must drop back to two, so a deletion that shows
        // only on one side keeps the test waiting.
        app.waitFor("the interaction deleted") {
            anna().getAsJsonObject("interactions").getAsJsonArray("11").size() == 2 && app.listOf(screen, R.id.list).adapter!!.itemCount == 2
        }
    }
}
