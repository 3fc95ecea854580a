package com.garrorel.app

import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.garrorel.app.common.BottomMenuFragment
import com.garrorel.app.common.EditNoteScreen
import com.garrorel.app.common.NoteTabFragment
import com.garrorel.app.common.adapters.BottomMenuAdapterItem
import com.garrorel.app.common.tagselector.TagSelectorDialog
import com.garrorel.app.components.alerts.AlertScreen
import com.garrorel.app.components.indexes.IndexesPage
import com.garrorel.app.components.notifications.NotificationsPage
import com.garrorel.app.components.profile.UserProfileFragment
import com.garrorel.app.components.structure.StructureEvents
import com.garrorel.app.components.structure.items.ForecastStructureEntryItem
import com.garrorel.app.components.structure.items.StructureEntryItem
import com.garrorel.app.components.structure.months.StructureMonthlyReportsPage
import com.garrorel.app.components.structure.months.MonthlyReportItem
import com.garrorel.app.components.structure.profile.forecast.ProfileForecastScreen
import com.garrorel.app.components.structure.profile.pages.info.InfoContent
import com.garrorel.app.components.structure.profile.pages.info.InfoHead
import com.garrorel.app.components.structure.screens.ForecastStructureScreen
import com.garrorel.app.components.structure.screens.StructureScreen
import com.garrorel.app.core.CoreEvents
import com.garrorel.app.core.events.EventBus
import com.garrorel.app.models.BottomMenuItem
import com.garrorel.app.models.StructureFilter
import com.garrorel.app.models.enums.MemberRank
import com.google.android.material.tabs.TabLayout
import eu.davidea.flexibleadapter.FlexibleAdapter
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Logs in as [cc] and switches to back-office mode on the profile page. */
fun AppRun.backOffice(cc: String = "1000001", password: String = "anna2024") {
    // the mode flag lives in the profile page's companion: a new process starts in shop mode, while
    // the test JVM keeps the last test's value
    UserProfileFragment.isBackOfficeMenu = false
    login(cc, password)
    tab(4)
    waitFor("the profile page") { shown<UserProfileFragment>() != null }
    settle()
    shown<UserProfileFragment>()!!.requireView().findViewById<Button>(R.id.switchProfile).performClick()
}

inline fun <reified T : Fragment> AppRun.shown(): T? = fragments().filterIsInstance<T>().lastOrNull { it.view != null }

inline fun <reified T : Fragment> AppRun.await(): T {
    waitFor(T::class.java.simpleName) { shown<T>() != null }
    return shown<T>()!!
}

/** Whether the server answered [call] ("METHOD /path", the country of /m/ left out) with 200. */
fun AppRun.requested(call: String) = server.requests.any {
    it.replace(Regex("^(\\w+ /m/)\\w+/"), "$1").startsWith(call.replace(Regex("^(\\w+ /m/)\\w+/"), "$1")) && it.endsWith("200")
}

@Suppress("UNCHECKED_CAST")
fun AppRun.menu() = shown<BottomMenuFragment>()!!.requireView().findViewById<RecyclerView>(R.id.bottomMenuRecycler)
    .adapter as FlexibleAdapter<BottomMenuAdapterItem>

/** Taps the bottom-menu item at [position]. */
fun AppRun.tab(position: Int) {
    waitFor("bottom item $position") { shown<BottomMenuFragment>() != null && menu().itemCount > position }
    // what a tap on the item's icon calls
    menu().getItem(position)!!.listener.onMenuItemClick(position)
}

fun AppRun.listOf(f: Fragment, id: Int) = f.requireView().findViewById<RecyclerView>(id)

class BackOfficeJobsTest : AppTest() {
    @Test
    fun indicatorsShowTheRankAndMonths() {
        app = AppRun("Europe" to "RU")
        app.backOffice()
        val page = app.await<IndexesPage>()
        app.waitFor("the rank") { page.requireView().findViewById<TextView>(R.id.tvRank).text.isNotEmpty() }
        assertTrue(app.requested("GET /b/indicator/"))
        assertTrue(app.requested("GET /b/static/minimum-index-values/"))
        // new indicators after a refresh (as after five minutes in the background) redraw the page shown
        app.server.member("1000001")!!.addProperty("maxRank", "GOLD_DIRECTOR")
        EventBus.dispatch(CoreEvents.RefreshData())
        app.waitFor("the new closed rank") { page.requireView().findViewById<TextView>(R.id.tvClosedRank).text.toString() == MemberRank.GOLD_DIRECTOR.title }
    }

    @Test
    fun consumerIsRefusedTheBackOffice() {
        app = AppRun("Europe" to "RU")
        app.backOffice("1000003", "clara2024")
        app.await<AlertScreen>()
        assertEquals(BottomMenuItem.Type.CATALOG, app.menu().getItem(0)!!.menuItem.type)
        assertFalse(app.server.requests.any { it.startsWith("GET /b/indicator/") })
    }

    @Test
    fun monthlyCalculationsOpenTheStructureOfAMonth() {
        app = AppRun("Europe" to "RU")
        app.backOffice()
        app.await<IndexesPage>()
        app.tab(1)
        val page = app.await<StructureMonthlyReportsPage>()
        val rv = app.listOf(page, R.id.monthlyReportsRecycler)
        app.waitFor("three months") { rv.adapter!!.itemCount == 3 }
        assertTrue(app.requested("GET /b/structure/calcs/"))
        // newest first: the forecast month, then April (calculation 2)
        app.waitFor("rows") { rv.findViewHolderForAdapterPosition(1) != null }
        rv.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        app.await<StructureScreen>()
        app.waitFor("Anna's downline") { app.requested("GET /b/structure/1000001/calc/2/") }
    }

    @Test
    fun structureFilterAndSearch() {
        month(1)
        val structure = app.await<StructureScreen>()
        val list = app.listOf(structure, R.id.list)
        app.waitFor("Anna's first line") { list.adapter?.itemCount == 2 }
        app.settle()
        // what the search screen sends for a typed query; Denis Orlov, under Boris, is the second row
        EventBus.dispatch(StructureEvents.RequestSearchList("orlov"))
        val count = structure.requireView().findViewById<TextView>(R.id.resultsCount)
        app.waitFor("one result") { count.text.toString() == app.activity.getString(R.string.dialog_structure_search_results, 1, 1) }
        assertTrue((list.adapter as FlexibleAdapter<*>).currentItems.any { it is StructureEntryItem && it.isHighlighted && it.entry.cc == "1000004" })
        // what the filter screen sends: only members tagged "Active" (Boris)
        EventBus.dispatch(StructureEvents.ApplyFilter(StructureFilter().apply { tagIdList = listOf(31) }, isForecast = false))
        app.waitFor("the filtered list") {
            app.requested("PUT /b/structure/filter/") && list.adapter?.itemCount == 1 &&
                ((list.adapter as FlexibleAdapter<*>).getItem(0) as StructureEntryItem).entry.cc == "1000002"
        }
    }

    /** Opens the month at [position] of the monthly calculations (0 is May, the forecast month). */
    private fun month(position: Int, markup: Boolean = false) {
        app = AppRun("Europe" to "RU")
        app.backOffice()
        app.await<IndexesPage>()
        app.tab(1)
        val page = app.await<StructureMonthlyReportsPage>()
        app.waitFor("calculations") { app.requested("GET /b/structure/calcs/") }
        app.settle()
        @Suppress("UNCHECKED_CAST")
        val rows = app.listOf(page, R.id.monthlyReportsRecycler).adapter as FlexibleAdapter<MonthlyReportItem>
        // what the row's arrow and markup buttons call
        rows.getItem(position)!!.let { if (markup) it.listener.onItemMarkupClick(it.calculation) else it.listener.onItemArrowClick(it.calculation, false) }
    }

    /** April's structure, Anna's first line (Boris, Clara) shown; taps the member at [position]. */
    private fun member(position: Int): InfoContent {
        month(1)
        val structure = app.await<StructureScreen>()
        app.waitFor("Anna's first line") { app.listOf(structure, R.id.list).adapter?.itemCount == 2 }
        app.settle()
        structure.onItemClick(null, position)
        return app.await<InfoContent>()
    }

    @Test
    fun memberProfileShowsTheirInfo() {
        member(0)
        val head = app.await<InfoHead>().requireView()
        app.waitFor("Boris's name") { head.findViewById<TextView>(R.id.fullUsername).text.toString() == "Boris Petrov" }
        assertTrue(app.requested("GET /b/structure/profile/1000002/calc/2/"))
    }

    @Test
    fun noteAndTagOnAMember() {
        member(1)
        app.settle()
        val tabs = app.await<NoteTabFragment>().requireView()
        // Clara has no note: a tap on the note tab opens the editor
        tabs.findViewById<View>(R.id.noteTab).performClick()
        val note = app.await<EditNoteScreen>().requireView().findViewById<EditText>(R.id.noteText)
        note.setText("Call on Monday")
        note.onEditorAction(EditorInfo.IME_ACTION_DONE)
        val notes = { app.server.member("1000001")!!.getAsJsonObject("notes").getAsJsonObject("1000003") }
        app.waitFor("the note saved") { notes()?.get("note")?.asString == "Call on Monday" }
        app.settle()
        tabs.findViewById<TabLayout>(R.id.tabs).getTabAt(1)!!.select()
        app.waitFor("the tag tab") { tabs.findViewById<View>(R.id.tagTab).visibility == View.VISIBLE }
        tabs.findViewById<View>(R.id.tagTab).performClick()
        val dialog = app.await<TagSelectorDialog>()
        app.waitFor("the tags") { dialog.tagsAdapter.itemCount == 2 }
        dialog.onItemClick(null, 0)
        dialog.requireView().findViewById<View>(R.id.ok).performClick()
        app.waitFor("the tag saved") { notes().getAsJsonArray("tagList")?.map { it.asInt } == listOf(31) }
    }

    @Test
    fun forecastSearchAndMarkupOfAMember() {
        month(0, markup = true)
        val structure = app.await<ForecastStructureScreen>()
        app.waitFor("Anna's first line") { app.listOf(structure, R.id.list).adapter?.itemCount == 2 }
        app.settle()
        // after a refresh (as after five minutes in the background) the list the screen asks for on its start is new
        app.server.member("1000002")!!.addProperty("nameFirst", "Borya")
        EventBus.dispatch(CoreEvents.RefreshData())
        EventBus.dispatch(StructureEvents.RequestList(structure.cc, structure.currentCalculation.id, true, null))
        app.waitFor("Boris's new name") { (app.listOf(structure, R.id.list).adapter as FlexibleAdapter<*>).currentItems.any { it is ForecastStructureEntryItem && it.entry.nameFirst == "Borya" } }
        app.settle()
        // a match in the second row
        EventBus.dispatch(StructureEvents.RequestForecastSearchList("orlov"))
        val count = structure.requireView().findViewById<TextView>(R.id.resultsCount)
        app.waitFor("one result") { count.text.toString() == app.activity.getString(R.string.dialog_structure_search_results, 1, 1) }
        structure.onItemClick(null, 0)
        val markup = app.await<ProfileForecastScreen>().requireView()
        app.settle()
        // the first month shows no change, also when it is drawn again after the last month
        val months = markup.findViewById<RecyclerView>(R.id.markupIndexesRecycler)
        fun goChangeColor() = months.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.goIndexValue).findViewById<TextView>(R.id.tvChange).currentTextColor
        val noChange = goChangeColor()
        months.scrollToPosition(2)
        app.settle()
        months.adapter!!.notifyItemChanged(0)
        months.scrollToPosition(0)
        app.settle()
        assertEquals(noChange, goChangeColor())
        markup.findViewById<View>(R.id.indexIncreaseProfileGO).performClick()
        // the screen sends the planned volume a second after the last tap
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        app.waitFor("the plan saved") { app.server.member("1000001")!!["forecasts"].let { it.isJsonObject && it.asJsonObject.has("3/1000002") } }
        app.settle()
        markup.findViewById<View>(R.id.profileInfo).performClick()
        app.await<InfoContent>()
    }

    @Test
    fun badgeCountsTheNewNotificationsAndTheTabClearsIt() {
        app = AppRun("Europe" to "RU")
        app.backOffice()
        app.await<IndexesPage>()
        // two of Anna's three notifications are unread
        app.waitFor("the badge") { app.menu().getItem(3)!!.menuItem.items == 2 }
        assertTrue(app.requested("GET /m/ru/notification/new"))
        // the notifications tab lists them and clears the badge
        app.tab(3)
        val page = app.await<NotificationsPage>()
        app.waitFor("the list") { app.listOf(page, R.id.list).adapter!!.itemCount == 3 }
        assertTrue(app.requested("GET /m/ru/notification/update"))
        app.waitFor("the badge cleared") { app.menu().getItem(3)!!.menuItem.items == 0 }
    }
}
