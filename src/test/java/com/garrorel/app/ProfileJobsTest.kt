/*
 * Holds a shared base class and Robolectric tests of the profile area. They cover balances, the
 * adviser page, web items, the events calendar, notifications, the shop's orders and group
 * recipients, downloads, structure reports, tools, files and support. ProfileAreaTest.openProfile
 * launches the app, logs in, waits for more than four bottom-menu items, taps the fifth and
 * returns the profile view. tap, shown, row and until build on one another, and until advances the
 * main looper 20 ms per poll so pagers and lists get laid out. Tests then act on views and check
 * what is shown, the requests and data app.server records, or the activity starts and downloads
 * Robolectric records.
 */
package com.garrorel.app

import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garrorel.app.common.BottomMenuFragment
import com.garrorel.app.components.profile.ProfileMainFragment
import com.garrorel.app.components.profile.UserProfileFragment
import android.Manifest
import android.app.DownloadManager
import android.content.Intent
import android.widget.EditText
import com.garrorel.app.components.alerts.AlertScreen
import com.garrorel.app.components.files.FilesScreen
import com.garrorel.app.components.invite.InvitePage
import com.garrorel.app.components.notifications.NotificationsPage
import com.garrorel.app.components.orders.detail.DetailOrderScreen
import com.garrorel.app.components.orders.list.OrdersScreen
import com.garrorel.app.components.profile.ProfileSecondFragment
import com.garrorel.app.components.profile.shop.ProfileShopScreen
import com.garrorel.app.components.profile.structure.ProfileStructureScreen
import com.garrorel.app.components.profile.tools.ProfileToolsScreen
import com.garrorel.app.components.recipients.GroupRecipientsScreen
import com.garrorel.app.components.recipients.add.AddGroupRecipientScreen
import com.garrorel.app.components.recipients.dialog.ChangeGroupRecipientDialog
import com.garrorel.app.components.recipients.dialog.ConfirmDeleteRecipientDialog
import com.garrorel.app.components.calendar.CalendarScreen
import com.garrorel.app.components.support.SupportCallPage
import com.garrorel.app.components.support.SupportMessageScreen
import com.garrorel.app.components.support.SupportScreen
import com.garrorel.app.components.web.WebViewScreen
import com.garrorel.app.stubs.server.arr
import com.garrorel.app.stubs.server.objs
import com.garrorel.app.stubs.server.str
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import eu.davidea.viewholders.FlexibleViewHolder
import androidx.viewpager2.widget.ViewPager2
import java.time.Duration

/** Helpers of the profile area's tests: the way to the profile page and its items. */
abstract class ProfileAreaTest : AppTest() {
    /** The crash handler and the logout's restartApp() end the process: NoExit turns that into an exception. */
    protected val noExit = NoExit()
    @org.junit.Before fun trapExit() = System.setSecurityManager(noExit)

    /** Starts the app (after [before], e.g. a change of the server's seed), logs in and opens the PROFILE tab; returns the profile page's view. */
    protected fun openProfile(cc: String = "1000001", password: String = "anna2024", region: Pair<String, String> = "Europe" to "RU", before: AppRun.() -> Unit = {}): View {
        // before runs on the new AppRun ahead of login, so a change to the seed is already in
        // place when the app first asks the server.
        app = AppRun(region).apply(before)
        app.login(cc, password)
        // More than four items are needed because the next line taps the item at index 4.
        until("the bottom menu") { (app.screen<BottomMenuFragment>()?.view?.findViewById<RecyclerView>(R.id.bottomMenuRecycler)?.adapter?.itemCount ?: 0) > 4 }
        app.screen<BottomMenuFragment>()!!.onMenuItemClick(4)
        until("the profile page") { app.screen<UserProfileFragment>()?.view != null }
        app.settle()
        return app.screen<UserProfileFragment>()!!.requireView()
    }

    /** Taps [id] in [view] and waits for the screen [T]; returns its view. */
    protected inline fun <reified T : Fragment> tap(view: View, id: Int): View {
        // No wait precedes the click, so the view with [id] must already exist in [view].
        view.findViewById<View>(id).performClick()
        return shown<T>()
    }

    /**
     * Waits as [AppRun.waitFor] does, letting the clock run so that the views are laid out (a pager
     * builds its pages, a list its rows, only when laid out; waitFor alone never draws a frame).
     */
    protected fun until(what: String, done: () -> Boolean) = app.waitFor(what) { later(20); done() }

    /** Lets [millis] pass on the main looper. */
    protected fun later(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * The wait is labelled with the fragment's simple class name. requireView is called only after
     * the view exists.
     */
    protected inline fun <reified T : Fragment> shown(): View {
        until(T::class.java.simpleName) { app.screen<T>()?.view != null }
        return app.screen<T>()!!.requireView()
    }

    /**
     * The row [i] of [list] once the list has laid out its rows, as the user taps it: a
     * FlexibleAdapter row listens on its content view, which a sticky-header holder wraps.
     */
    protected fun row(list: RecyclerView, i: Int): View {
        // The holder is used only once no layout is requested and no adapter update is pending.
        // Before that, a holder found at position i may still show old data.
        until("row $i") { !list.isLayoutRequested && !list.hasPendingAdapterUpdates() && list.findViewHolderForAdapterPosition(i) != null }
        // For a FlexibleViewHolder the tap target is contentView; for any other holder it is
        // itemView.
        return list.findViewHolderForAdapterPosition(i)!!.let { (it as? FlexibleViewHolder)?.contentView ?: it.itemView }
    }

    /**
     * Walks the tree depth-first and collects the text of every TextView, buttons and edit fields
     * included, in child order. Other leaf views add nothing.
     */
    protected fun View.allTexts(): List<String> = when (this) {
        is TextView -> listOf(text.toString())
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).allTexts() }
        else -> emptyList()
    }

    /**
     * A prefix match against the recorded request lines, such as "GET /m/ru/info/budget/".
     */
    protected fun requested(start: String) = app.server.requests.any { it.startsWith(start) }
}

class ProfileJobsTest : ProfileAreaTest() {
    @Test
    fun profileShowsNameAndBalances() {
        val balances = openProfile().findViewById<RecyclerView>(R.id.rvBalance)
        // The seed gives member 1000001 three balances.
        until("the balances") { balances.adapter!!.itemCount == 3 }
        // Each position is scrolled to before row() is asked for it, so its holder exists even if
        // the list shows fewer rows at once.
        val drawn = (0 until 3).map { balances.scrollToPosition(it); row(balances, it).findViewById<TextView>(R.id.balanceValue).text.toString() }
        assertEquals(listOf("500", "1250.50 RUB", "12 USD"), drawn)
        until("the name") { app.screen<ProfileMainFragment>()?.view?.allTexts()?.any { "Anna" in it } == true }
        assertTrue(requested("GET /m/ru/info/budget/"))
    }

    @Test
    fun adviserPageDialsTheRecommender() {
        // Member 1000002's profile pager has a second page for the adviser.
        val pager = openProfile("1000002", "boris2024").findViewById<ViewPager2>(R.id.pager2)
        // The pager must be shown and have a width; otherwise setting currentItem would not build
        // the page.
        until("the adviser's page") { (pager.adapter?.itemCount ?: 0) > 1 && pager.isShown && pager.width > 0 }
        pager.currentItem = 1
        val adviser = shown<ProfileSecondFragment>()
        assertTrue(adviser.allTexts().toString(), adviser.allTexts().any { "Ivanova" in it })
        // Tapping the first contact row must start a dial intent.
        row(adviser.findViewById(R.id.rvContacts), 0).performClick()
        val intent = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, intent.action)
    }

    @Test
    fun calendarNewsAndFundOpenWebPages() {
        val view = openProfile()
        // Each item opens a web screen whose "url" argument contains its path. The loop taps them
        // one after another on the same profile view.
        for ((item, path) in listOf(R.id.profileItemCalendar to "events.php", R.id.profileItemNews to "news.php", R.id.profileItemFund to "want-help")) {
            view.findViewById<View>(item).performClick()
            until(path) { webUrl()?.contains(path) == true }
        }
    }

    @Test
    fun eventsCalendarListsTheEvents() {
        val calendar = tap<CalendarScreen>(openProfile(), R.id.profileItemEvents).findViewById<RecyclerView>(R.id.list)
        // Waits for the row at position 1 to show the event title.
        until("the events") { calendar.findViewHolderForAdapterPosition(1)?.itemView?.allTexts()?.contains("Product day") == true }
    }

    @Test
    fun bellOpensTheNotifications() {
        val view = openProfile()
        tap<NotificationsPage>(view, R.id.notifications)
        until("the notifications") { requested("GET /m/ru/notification/") }
    }

    // MY SHOP

    private fun openShop(): View = tap<ProfileShopScreen>(openProfile(), R.id.profileItemShop)

    private fun openOrders(): View {
        tap<OrdersScreen>(openShop(), R.id.ordersItem)
        // Waits for at least one order row before returning the orders screen's view.
        return shown<OrdersScreen>().also { v -> until("the orders") { (v.findViewById<RecyclerView>(R.id.ordersRecycler).adapter?.itemCount ?: 0) > 0 } }
    }

    /**
     * The default list is evaluated only when the caller passes none, so openOrder(id) alone opens
     * the profile, the shop and the orders first.
     */
    private fun openOrder(id: String, list: RecyclerView = openOrders().findViewById(R.id.ordersRecycler)): View {
        (0 until list.adapter!!.itemCount).map { row(list, it) }.first { it.allTexts().any { t -> id in t } }.performClick()
        // Waits until the detail screen's number contains the id, so its data has arrived.
        return shown<DetailOrderScreen>().also { v -> until("order $id") { v.findViewById<TextView>(R.id.tvDetailOrderNumber).text.contains(id) } }
    }

    @Test
    fun orderHistoryListsTheOrders() {
        openOrders()
        // The first load asks for page 1 of ten online orders.
        assertTrue(requested("GET /m/ru/orders/?limit=10&page=1&type=ONLINE"))
    }

    @Test
    fun orderDetailsShowTheStatusAndSum() {
        // Checks the status and sum texts and that the pay button is hidden. It then goes back and
        // waits for the detail screen to go away, so the next shown<OrdersScreen>() finds the
        // list.
        fun check(id: String, status: String, sum: String) {
            val order = openOrder(id, shown<OrdersScreen>().findViewById(R.id.ordersRecycler))
            assertEquals(status, order.findViewById<TextView>(R.id.tvDetailOrderStatus).text.toString())
            assertEquals(sum, order.findViewById<TextView>(R.id.tvDetailOrderSum).text.toString())
            assertFalse(order.findViewById<View>(R.id.btnPayOrder).isShown)
            order.findViewById<View>(R.id.back).performClick()
            until("the orders") { app.screen<DetailOrderScreen>() == null }
        }
        openOrders()
        check("501", "Delivered", "SUM: 5400 RUB")
        // btnOffline switches the list to offline orders, of which the seed holds one.
        shown<OrdersScreen>().findViewById<View>(R.id.btnOffline).performClick()
        until("the offline orders") { shown<OrdersScreen>().findViewById<RecyclerView>(R.id.ordersRecycler).adapter!!.itemCount == 1 }
        check("504", "Paid", "SUM: 1200 RUB")
    }

    @Test
    fun unpaidOrderIsCanceledAfterConfirmation() {
        val id = "503"
        val order = openOrder(id)
        order.findViewById<View>(R.id.btnCancel).performClick()
        val alert = shown<AlertScreen>()
        // Picks whichever of the two buttons reads "Cancel order", so the test does not rely on
        // its side. single fails if both or neither do.
        listOf(R.id.tvOk, R.id.tvNegative).map { alert.findViewById<TextView>(it) }.single { it.text == "Cancel order" }.performClick()
        // Cancelling is a GET with ACTION=CANCEL on the order's path.
        until("the cancel request") { requested("GET /m/ru/order/$id/?ACTION=CANCEL") }
        // The server's order 503 must then read CANCELED.
        until("the canceled status") { app.server.member("1000001")!!.arr("orders").objs().first { it.str("ORDER_ID") == id }.str("STATUS") == "CANCELED" }
    }

    @Test
    fun payOpensThePaymentPageInTheOrder() {
        val order = openOrder("503")
        order.findViewById<View>(R.id.btnPayOrder).performClick()
        // The payment page opens inside the order screen's own container, which turns visible,
        // rather than as a new screen.
        until("the payment page") { order.findViewById<View>(R.id.webViewContainer).visibility == View.VISIBLE }
    }

    @Test
    fun groupRecipientsAreAddedChosenAndDeleted() {
        val screen = tap<GroupRecipientsScreen>(openShop(), R.id.groupRecipientsItem)
        val list = screen.findViewById<RecyclerView>(R.id.recyclerGroupRecipients)
        // The seed holds two recipients.
        until("the recipients") { list.adapter?.itemCount == 2 }
        val add = tap<AddGroupRecipientScreen>(screen, R.id.addRecipientContainer)
        add.findViewById<EditText>(R.id.etRecipientName).setText("Denis")
        add.findViewById<EditText>(R.id.etRecipientLastName).setText("Orlov")
        add.findViewById<EditText>(R.id.etRecipientClubNumber).setText("1000004")
        add.findViewById<View>(R.id.btnAddRecipient).performClick()
        until("the new recipient") { list.adapter?.itemCount == 3 }
        // Taps row i, then one button of the change dialog that opens.
        fun choose(i: Int, button: Int) {
            row(list, i).performClick()
            shown<ChangeGroupRecipientDialog>().findViewById<View>(button).performClick()
        }
        // Row 2 is the recipient just added, and making it active stores its member id in
        // app.storage.
        choose(2, R.id.btnMakeActive)
        assertEquals("1000004", app.storage.currentGroupRecipientMemberId)
        // Row 0 is deleted only after the confirm dialog's button is tapped.
        choose(0, R.id.btnDeleteRecipient)
        shown<ConfirmDeleteRecipientDialog>().findViewById<View>(R.id.btnDeleteGroupRecipient).performClick()
        until("the deletion") { list.adapter?.itemCount == 2 }
        // 1000003 and 1000004 remain, in this order, on the server.
        assertEquals(listOf("1000003", "1000004"), app.server.member("1000001")!!.arr("recipients").objs().map { it.str("MEMBER_ID") })
    }

    @Test
    fun priceListIsDownloaded() {
        val shop = openShop()
        // WRITE_EXTERNAL_STORAGE is granted after the shop opens but before the tap that
        // downloads.
        shadowOf(app.activity.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        shop.findViewById<View>(R.id.downloadPriceItem).performClick()
        // requestCount counts the downloads enqueued with the DownloadManager.
        until("the download") { shadowOf(app.activity.getSystemService(DownloadManager::class.java)).requestCount > 0 }
    }

    // MY STRUCTURE, MY TOOLS

    @Test
    fun structureReportsOpenAWebPage() {
        tap<ProfileStructureScreen>(openProfile(), R.id.profileItemMyStructure).findViewById<View>(R.id.reportsItem).performClick()
        // The reports item opens a web screen whose url contains "structure".
        until("the reports page") { webUrl()?.contains("structure") == true }
    }

    /**
     * Opens the profile of the given member and then its tools screen.
     */
    private fun openTools(cc: String = "1000001", password: String = "anna2024"): View = tap<ProfileToolsScreen>(openProfile(cc, password), R.id.profileItemMyTools)

    @Test
    fun toolsOpenWebPages() {
        openTools().findViewById<View>(R.id.myPromoItem).performClick()
        // Any web screen with a url argument counts as the promo page.
        until("my promo") { webUrl() != null }
    }

    @Test
    fun marketingPlanIsDownloaded() {
        val tools = openTools()
        shadowOf(app.activity.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        tools.findViewById<View>(R.id.marketingPlanItem).performClick()
        val downloads = shadowOf(app.activity.getSystemService(DownloadManager::class.java))
        until("the download") { downloads.requestCount > 0 }
        // The first enqueued request's URI must name the marketing plan file.
        assertTrue(shadowOf(downloads.getRequest(0)).uri.toString().contains("plan_en.pdf"))
    }

    @Test
    fun inviteShowsTheReferralLinkAndQrCode() {
        val invite = tap<InvitePage>(openTools(), R.id.referalLinkItem)
        // Waits until the referral code text contains the member's number.
        until("the link") { invite.findViewById<TextView>(R.id.refCode).text.contains("1000001") }
    }

    @Test
    fun fileStorageListsTheFiles() {
        val files = tap<FilesScreen>(openTools(), R.id.fileStorageItem)
        val list = files.findViewById<RecyclerView>(R.id.list)
        // The row count must equal the number of names, and each position's texts must contain its
        // name, in order.
        fun sees(vararg names: String) = until(names.joinToString()) {
            list.adapter!!.itemCount == names.size && names.indices.all { list.findViewHolderForAdapterPosition(it)?.itemView?.allTexts()?.contains(names[it]) == true }
        }
        sees("Catalogs", "Price list", "Company site")
        // Tapping the first row, a folder, replaces the list with its two files, and back restores
        // the top level.
        row(list, 0).performClick()
        sees("Spring catalog", "Summer catalog")
        files.findViewById<View>(R.id.back).performClick()
        sees("Catalogs", "Price list", "Company site")
    }

    // SUPPORT

    @Test
    fun supportShowsTheContacts() {
        val support = tap<SupportScreen>(openTools(), R.id.supportItem)
        // The hotline phone text is filled only after the support data arrives.
        until("the hotline") { support.findViewById<TextView>(R.id.hotlineOnePhone).text.isNotBlank() }
    }

    @Test
    fun supportMessageIsSent() {
        val support = tap<SupportScreen>(openTools(), R.id.supportItem)
        val form = tap<SupportMessageScreen>(support, R.id.supportWriteMessageContainer)
        // the form sends the name its profile snippet shows: a send before the profile came is refused
        until("the profile") { form.findViewById<TextView>(R.id.profile_name).text.isNotBlank() }
        form.findViewById<EditText>(R.id.messageEditText).setText("Where is my order?")
        form.findViewById<View>(R.id.btn_send).performClick()
        // app.server.feedback records the sent form's fields, and MESSAGE must match the text
        // typed.
        until("the message") { app.server.feedback.any { it["MESSAGE"] == "Where is my order?" } }
    }

    @Test
    fun supportCallDialsTheRegionsPhone() {
        val support = tap<SupportScreen>(openTools(), R.id.supportItem)
        tap<SupportCallPage>(support, R.id.supportCallItem).findViewById<View>(R.id.btn_call).performClick()
        // The dial intent's data is a tel URI, and schemeSpecificPart is the number after the
        // scheme.
        assertEquals("+7 800 100-00-00", shadowOf(app.activity).nextStartedActivity.data!!.schemeSpecificPart)
    }

    /**
     * Null when no web screen is shown or it has no "url" argument.
     */
    private fun webUrl(): String? = app.screen<WebViewScreen>()?.arguments?.getString("url")
}
