/*
 * Shared helpers for the shop tests, followed by the catalog tests built on them. ShopJobsTest
 * adds a set of AppRun extensions used by both this class and CartJobsTest: one taps the bottom
 * menu, one collects every nested fragment, one reads the texts of list rows, and one taps a row
 * by its text. catalogHome logs in and then waits for the categories, and openProduct walks from
 * the categories to a product page, the way a user would. CatalogJobsTest uses these to check the
 * RU catalog home, its tabs and promo slides, and product pages with their stock, sharing, similar
 * products and downloads. It also covers sales offices, search, recently viewed products and the
 * flash banner. Each test checks what the screens show and the requests that reached the stub
 * server.
 */
package com.garrorel.app

import android.Manifest
import android.app.DownloadManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.garrorel.app.common.BottomMenuFragment
import com.garrorel.app.components.catalog.CatalogCategoriesPage
import com.garrorel.app.components.catalog.CatalogProductScreen
import com.garrorel.app.components.catalog.items.products.ProductItemMiddle
import com.garrorel.app.components.catalog.CatalogProductsScreen
import com.garrorel.app.components.catalog.items.CategoryItem
import android.widget.EditText
import com.garrorel.app.components.catalog.BannerFragment
import com.garrorel.app.components.catalog.CatalogPromoFragment
import com.garrorel.app.components.catalog.available.AvailableScreen
import com.garrorel.app.components.catalog.search.SearchPage
import com.garrorel.app.components.offices.SalesOfficesScreen
import com.garrorel.app.components.profile.UserProfileFragment
import com.garrorel.app.components.profile.tools.ProfileToolsScreen
import com.garrorel.app.components.offices.detail.DetailEvents
import com.garrorel.app.components.offices.detail.DetailPage
import com.garrorel.app.core.events.EventBus
import com.nex3z.flowlayout.FlowLayout
import eu.davidea.flexibleadapter.FlexibleAdapter
import com.garrorel.app.stubs.server.arr
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Helpers of the shop jobs' tests: the shop's bottom menu, lists and the way to a product. */
@org.robolectric.annotation.Config(qualifiers = "w400dp-h2400dp") // a screen the lists fit in
abstract class ShopJobsTest : AppTest() {
    /** The catalog home ends the process on any fault in its event handling. */
    @org.junit.Before
    fun noExit() = System.setSecurityManager(NoExit())

    /** Taps the shop bottom-menu item at [position] (0 catalog, 1 search, 2 cart, 3 favourites, 4 profile). */
    protected fun AppRun.shopTab(position: Int) {
        // The menu's fragment must have a view before its RecyclerView can be looked up.
        waitFor("the bottom menu") { screen<BottomMenuFragment>()?.view != null }
        val rv = screen<BottomMenuFragment>()!!.requireView().findViewById<RecyclerView>(R.id.bottomMenuRecycler)
        // findViewHolderForAdapterPosition returns null until the row is laid out, so the tap
        // waits for the row at that position to exist.
        waitFor("bottom item $position") { rv.findViewHolderForAdapterPosition(position) != null }
        // The click goes to the icon view inside the row, not to the row itself.
        rv.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(R.id.ivBottomMenuItem).performClick()
    }

    /** Every fragment of the activity, however deeply nested. */
    protected fun AppRun.allFragments(): List<Fragment> {
        // Lists a fragment and then, depth first, all of its children. For example, a page holding
        // a child that holds a grandchild gives [page, child, grandchild].
        fun under(f: Fragment): List<Fragment> = listOf(f) + f.childFragmentManager.fragments.flatMap { under(it) }
        // The walk starts from the activity's top-level fragments, so fragments nested at any
        // depth under them are included.
        return activity.supportFragmentManager.fragments.flatMap { under(it) }
    }

    /** The texts of the rows [rv] shows. */
    protected fun RecyclerView.texts(id: Int): List<String> =
        (0 until (adapter?.itemCount ?: 0)).mapNotNull { findViewHolderForAdapterPosition(it)?.itemView?.findViewById<TextView>(id)?.text?.toString() }

    /** Taps the row of [rv] whose text view [id] shows [text]. */
    protected fun AppRun.tapRow(rv: () -> RecyclerView, id: Int, text: String) {
        // [rv] is a function rather than a view, so each check looks the list up again and still
        // works if the list view is replaced while waiting.
        waitFor("a row '$text'") { rv().texts(id).contains(text) }
        // The list is looked up once more here, so that finding the position and clicking both use
        // the same instance.
        val list = rv()
        // The match is exact on the whole text. If the row went away after the wait, first throws
        // instead of tapping another row.
        val position = (0 until list.adapter!!.itemCount).first { list.findViewHolderForAdapterPosition(it)?.itemView?.findViewById<TextView>(id)?.text?.toString() == text }
        // The whole row is clicked, not the text view inside it.
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    /**
     * Logs in as Anna (RU) and waits for the catalog home with its categories. The catalog's
     * answers come with a slow network's delay: its screens listen for them once their views
     * exist, which on a device comes long before the answer, and under Robolectric may come after.
     */
    protected fun AppRun.catalogHome(cc: String = "1000001", password: String = "anna2024"): CatalogCategoriesPage {
        // The delay is chosen per request: any request containing "/catalog/", such as "GET
        // /m/ru/catalog/sections/", waits 1000 ms, while "GET /m/ru/cart/" waits 0 ms. It is set
        // before login, so even the first catalog calls are slowed.
        server.latencyMs = { if ("/catalog/" in it) 1000L else 0L }
        login(cc, password)
        // orEmpty covers the time before the page or its list exists. Waiting for BEAUTY means the
        // sections answer has been shown, not just that the page has opened.
        waitFor("the categories") { screen<CatalogCategoriesPage>()?.shownCategories().orEmpty().contains("BEAUTY") }
        return screen<CatalogCategoriesPage>()!!
    }

    /**
     * Returns null while the page has no view or no list, and otherwise the titles of the category
     * rows that are laid out.
     */
    protected fun CatalogCategoriesPage.shownCategories() = view?.findViewById<RecyclerView>(R.id.recycler)?.texts(R.id.item_title)

    /** Opens the product [name] from the Beauty or Water category, as a user does. */
    protected fun AppRun.openProduct(category: String, name: String): CatalogProductScreen {
        val page = catalogHome()
        // The category is tapped by its title, for example "WATER" or "BEAUTY".
        tapRow({ page.requireView().findViewById(R.id.recycler) }, R.id.item_title, category)
        waitFor("the products screen") { screen<CatalogProductsScreen>()?.view != null }
        // The product is tapped by its full list name, for example "Water ionizer, 1 device".
        tapRow({ screen<CatalogProductsScreen>()!!.requireView().findViewById(R.id.recycler) }, R.id.name, name)
        // The product page titles the product with its name up to the first comma, so "Water
        // ionizer, 1 device" is expected as "Water ionizer". A name with no comma is expected
        // whole.
        waitFor("the product page of $name") { screen<CatalogProductScreen>()?.view?.findViewById<TextView>(R.id.title)?.text?.toString() == name.substringBefore(",") }
        return screen<CatalogProductScreen>()!!
    }
}

class CatalogJobsTest : ShopJobsTest() {
    /**
     * Fails with a null-pointer error if [v] is null, so callers pass a view they have already
     * waited for.
     */
    private fun text(v: View?, id: Int) = v!!.findViewById<TextView>(id).text.toString()

    @Test
    fun catalogHomeShowsCategoriesSliderAndBanner() {
        app = AppRun("Europe" to "RU")
        val page = app.catalogHome()
        // The categories are checked in order, including the trailing ALL PRODUCTS entry.
        assertEquals(listOf("HEALTH", "BEAUTY", "WATER", "ALL PRODUCTS"), page.shownCategories())
        app.waitFor("the flash banner") { app.screen<BannerFragment>()?.view != null }
        // Each call is matched by prefix, so query strings and the recorded result after the path
        // do not matter.
        listOf("GET /m/ru/catalog/sections/", "GET /m/ru/slider/", "GET /m/ru/slider/flash/", "GET /m/ru/cart/", "GET /m/ru/favorites")
            .forEach { call -> assertTrue(call, app.server.requests.any { it.startsWith(call) }) }
    }

    @Test
    fun topSaleAndNewTabsListTheirProducts() {
        app = AppRun("Europe" to "RU")
        val page = app.catalogHome()
        val rv = { page.requireView().findViewById<RecyclerView>(R.id.recycler) }
        page.requireView().findViewById<Button>(R.id.tab_top).performClick()
        app.waitFor("top products") { rv().texts(R.id.name) == listOf("Vitamin C 500, 60 capsules", "Water ionizer, 1 device") }
        page.requireView().findViewById<Button>(R.id.tab_promo).performClick()
        // Only the first sale product is checked, by the start of its name.
        app.waitFor("sale products") { rv().texts(R.id.name).firstOrNull()?.startsWith("Magnesium B6") == true }
        page.requireView().findViewById<Button>(R.id.tab_new).performClick()
        app.waitFor("new products") { rv().texts(R.id.name).any { it.startsWith("Face cream") } }
        // The second tap is on the tab already selected. After settle, the new-products list must
        // still be there rather than cleared or reloaded empty.
        page.requireView().findViewById<Button>(R.id.tab_new).performClick() // a re-tap keeps the list
        app.settle()
        assertTrue(rv().texts(R.id.name).any { it.startsWith("Face cream") })
    }

    @Test
    fun categoryOpensItsProductsAndAProductItsPage() {
        app = AppRun("Europe" to "RU")
        val screen = app.openProduct("BEAUTY", "Face cream, 50 ml")
        // The price is shown with a space between thousands and with the rouble sign.
        assertEquals("1 800 ₽", text(screen.view, R.id.price))
    }

    @Test
    fun promoSlidesOpenAProductOrAProductSet() {
        app = AppRun("Europe" to "RU")
        app.catalogHome()
        fun slide(offer: String): CatalogPromoFragment {
            // A slide is found by its offer string among the app's fragments, and only once its
            // view exists, because the slider can hold fragments whose views are not created yet.
            app.waitFor("the slide $offer") { app.fragments().any { it is CatalogPromoFragment && it.view != null && it.slide.offer == offer } }
            return app.fragments().filterIsInstance<CatalogPromoFragment>().first { it.view != null && it.slide.offer == offer }
        }
        // An offer joining two codes with '&' opens a list of those products. The request below
        // shows the same codes joined with '-', as in 1002-1005.
        slide("1002&1005").requireView().findViewById<View>(R.id.tvButtonBuy).performClick()
        app.waitFor("the slide's product set") {
            app.screen<CatalogProductsScreen>()?.view?.findViewById<RecyclerView>(R.id.recycler)?.texts(R.id.name) == listOf("Magnesium B6, 90 tablets", "Zinc complex, 30 tablets")
        }
        // The products screen opened from the slide takes its banner title from the slide.
        assertEquals("Minerals week", text(app.screen<CatalogProductsScreen>()!!.view, R.id.titleBanner))
        assertTrue(app.server.requests.any { it.startsWith("GET /m/ru/catalog/products/1002-1005/") })
        // An offer of one code opens that product's page directly, here 1001, Vitamin C 500.
        slide("1001").requireView().findViewById<View>(R.id.preview).performClick()
        app.waitFor("the slide's product") { app.screen<CatalogProductScreen>()?.view?.let { text(it, R.id.title) } == "Vitamin C 500" }
    }

    @Test
    fun productPageShowsTheProductAndItsStock() {
        app = AppRun("Europe" to "RU")
        val screen = app.openProduct("WATER", "Water ionizer, 1 device")
        val v = screen.requireView()
        assertEquals("9 500 ₽", text(v, R.id.price))
        assertEquals("1 device", text(v, R.id.form))
        // The water ionizer is in stock, so its add button stays enabled.
        assertTrue(v.findViewById<Button>(R.id.addToCart).isEnabled)
        // The details request for product 1004 is awaited before the stock legend, which depends
        // on that answer arriving.
        app.waitFor("the product's details") { app.server.requests.any { it.startsWith("GET /m/ru/catalog/product/1004/") } }
        // the legend is set on a timer: a busy machine gets it later
        app.waitFor("the stock legend", 30) { v.findViewById<TextView>(R.id.tvProgressDescribe).let { it.isShown && it.text.toString() == "Almost sold out" } }
    }

    @Test
    fun availabilityListsOfficesAndOpensTheOfficeOnTheMap() {
        app = AppRun("Europe" to "RU")
        val screen = app.openProduct("BEAUTY", "Face cream, 50 ml")
        // The offices request must have reached the server before the availability block is
        // tapped.
        app.waitFor("the offices") { app.server.requests.any { it.startsWith("GET /m/ru/offices/") } }
        screen.requireView().findViewById<View>(R.id.availableLayout).performClick()
        // The availability screen is nested, so it is found among all fragments, and the last one
        // found is taken in case more than one exists.
        val list = { app.allFragments().filterIsInstance<AvailableScreen>().last().requireView().findViewById<RecyclerView>(R.id.recycler) }
        // Each office row is identified by its address, listed in the order the screen shows them.
        app.waitFor("the stock of each office") { app.allFragments().any { it is AvailableScreen && it.view != null } && list().texts(R.id.address) == listOf("Tverskaya 1", "Baumana 10") }
        app.tapRow(list, R.id.address, "Baumana 10")
        app.waitFor("the sales offices") { app.screen<SalesOfficesScreen>()?.view != null }
        // Tapping Baumana 10 opens the sales offices with that office, number 102, as the current
        // one. currentOffice is read from SalesOfficesScreen's class rather than from an instance.
        assertEquals(102, SalesOfficesScreen.currentOffice?.NUMBER)
    }

    @Test
    fun salesOfficesFromMyToolsFindAnOfficeAndOpenItsCard() {
        app = AppRun("Europe" to "RU")
        app.login("1000001", "anna2024")
        app.shopTab(4)
        app.waitFor("the profile page") { app.screen<UserProfileFragment>()?.view != null }
        // settle lets the profile page finish building before My tools is tapped.
        app.settle()
        app.screen<UserProfileFragment>()!!.requireView().findViewById<View>(R.id.profileItemMyTools).performClick()
        app.waitFor("my tools") { app.screen<ProfileToolsScreen>()?.view != null }
        app.screen<ProfileToolsScreen>()!!.requireView().findViewById<View>(R.id.salesOfficesItem).performClick()
        // The search runs over the loaded offices, so the test waits for a non-empty office list
        // before typing.
        app.waitFor("the sales offices") { app.screen<SalesOfficesScreen>()?.view != null && app.screen<SalesOfficesScreen>()!!.offices.OFFICES.isNotEmpty() }
        val offices = app.screen<SalesOfficesScreen>()!!
        offices.requireView().findViewById<View>(R.id.openSearchOffice).performClick()
        // Typing "kaz" must narrow the results to office 102, which the search list names "Sales
        // office No. 102".
        offices.requireView().findViewById<EditText>(R.id.searchOffice).setText("kaz")
        val results = offices.requireView().findViewById<RecyclerView>(R.id.searchResults)
        app.waitFor("the found office") { results.texts(R.id.tvOfficeSearchName) == listOf("Sales office No. 102") }
        // the office card, as a tap on its marker opens it (the map needs Google Play services)
        EventBus.dispatch(DetailEvents.OpenDetail(offices.offices.OFFICES.first { it.NUMBER == 102 }))
        app.waitFor("the office card") { app.screen<DetailPage>()?.view != null }
        // The card shows the office under another name than the search list: "Partner point No.
        // 102".
        assertEquals("Partner point No. 102", text(app.screen<DetailPage>()!!.view, R.id.tvOfficeName))
        app.screen<DetailPage>()!!.requireView().findViewById<View>(R.id.backButton).performClick()
        // The back button must remove the card, so that no DetailPage remains.
        app.waitFor("the card closed") { app.screen<DetailPage>() == null }
    }

    @Test
    fun unavailableProductAsksToBeToldWhenBack() {
        app = AppRun("Europe" to "RU")
        val screen = app.openProduct("BEAUTY", "Face cream, 50 ml")
        // The tap is made only once the stored e-mail contains an '@'.
        app.waitFor("the member's e-mail") { app.storage.email.contains('@') }
        val button = screen.requireView().findViewById<Button>(R.id.addToCart)
        assertEquals("Notify me when available", button.text.toString())
        button.performClick()
        // The label changes and the button is disabled at once on the tap, before the server has
        // answered.
        assertEquals("You will be notified", button.text.toString())
        assertFalse(button.isEnabled)
        // The subscription counts only if the POST returned 200.
        app.waitFor("the subscription") { app.server.requests.any { it.startsWith("POST /m/ru/notavailiable/") && it.endsWith("-> 200") } }
        // The face cream is product 1003, and the server must list it among member 1000001's
        // notifyMe products.
        assertTrue(app.server.member("1000001")!!.arr("notifyMe").any { it.asString == "1003" })
    }

    @Test
    fun productIsSharedWithItsLink() {
        app = AppRun("Europe" to "RU")
        // The messenger exists only as an activity registered below for ACTION_SEND with
        // text/plain, so the share list has an app to offer.
        val messenger = ComponentName("org.example.messenger", "org.example.messenger.Share") // an app that takes a shared text
        shadowOf(app.activity.packageManager).apply {
            addActivityIfNotPresent(messenger)
            addIntentFilterForActivity(messenger, IntentFilter(Intent.ACTION_SEND).apply { addDataType("text/plain") })
        }
        val screen = app.openProduct("WATER", "Water ionizer, 1 device")
        screen.requireView().findViewById<View>(R.id.share).performClick()
        app.waitFor("the share sheet") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val link = ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.etLinkValue).text.toString()
        // The share link carries both the product code, 1004, and the member's number, 1000001.
        assertTrue(link, link.contains("1004") && link.contains("1000001"))
        // Rows of the share list are matched on their tvText view, which is expected to show the
        // messenger's package name.
        app.tapRow({ ShadowDialog.getLatestDialog().findViewById(R.id.rvShareList) }, R.id.tvText, messenger.packageName)
        val sent = shadowOf(app.activity).nextStartedActivity
        // The sent intent is sent straight to the chosen package, and its text is the title before
        // the comma, then a space, then the link.
        assertEquals(listOf(Intent.ACTION_SEND, messenger.packageName, "Water ionizer $link"), listOf(sent.action, sent.`package`, sent.getStringExtra(Intent.EXTRA_TEXT)))
    }

    @Test
    fun similarProductOpensItsPageAndBackShowsTheFirstAsItWas() {
        app = AppRun("Europe" to "RU")
        val page = app.catalogHome()
        page.requireView().findViewById<Button>(R.id.tab_top).performClick()
        app.tapRow({ page.requireView().findViewById(R.id.recycler) }, R.id.name, "Vitamin C 500, 60 capsules")
        app.waitFor("the product page") { app.screen<CatalogProductScreen>()?.view?.let { text(it, R.id.title) } == "Vitamin C 500" }
        val vitamin = app.screen<CatalogProductScreen>()!!
        val similar = { vitamin.requireView().findViewById<RecyclerView>(R.id.similarView) }
        app.tapRow(similar, R.id.title, "Magnesium B6")
        app.waitFor("the similar product's page") { app.screen<CatalogProductScreen>()?.view?.let { text(it, R.id.title) } == "Magnesium B6" }
        app.settle()
        app.screen<CatalogProductScreen>()!!.requireView().findViewById<View>(R.id.back).performClick()
        // Back must return to the same fragment instance, checked with ===, not to a newly built
        // page.
        app.waitFor("the first product's page") { app.screen<CatalogProductScreen>() === vitamin }
        app.settle()
        assertEquals("Vitamin C 500", text(vitamin.view, R.id.title))
        // The similar strip still lists only Magnesium B6 after going back, so showing the second
        // product did not replace the first page's similar products. The check reads the adapter's
        // items, not the views.
        assertEquals(listOf("Magnesium B6"), (similar().adapter as FlexibleAdapter<*>).currentItems.map { (it as ProductItemMiddle).product.name })
    }

    @Test
    fun productMaterialIsDownloaded() {
        app = AppRun("Europe" to "RU")
        val page = app.catalogHome()
        page.requireView().findViewById<Button>(R.id.tab_top).performClick()
        app.tapRow({ page.requireView().findViewById(R.id.recycler) }, R.id.name, "Vitamin C 500, 60 capsules")
        app.waitFor("the product page") { app.screen<CatalogProductScreen>()?.view?.let { text(it, R.id.title) } == "Vitamin C 500" }
        val sections = app.screen<CatalogProductScreen>()!!.requireView().findViewById<RecyclerView>(R.id.recycler)
        app.settle()
        // Tapping the Materials section opens its file list inside the same sections list.
        app.tapRow({ sections }, R.id.title, "Materials")
        // The file list is nested in the sections list and is looked up again on each call,
        // because it appears only after the tap.
        val files = { sections.findViewById<RecyclerView>(R.id.downloadsRecycler) }
        app.waitFor("the leaflet") { files()?.texts(R.id.fileTitle) == listOf("Leaflet") }
        // The storage permission is granted before the download is tapped.
        shadowOf(app.activity.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        files().findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.downloadBtn).performClick()
        val downloads = shadowOf(app.activity.getSystemService(DownloadManager::class.java))
        // Exactly one request must reach the DownloadManager.
        app.waitFor("the download") { downloads.requestCount == 1 }
        // The request points at the leaflet image of product 1001.
        assertTrue(shadowOf(downloads.getRequest(0)).uri.toString().endsWith("/img/leaflet-1001.png"))
    }

    @Test
    fun closedFlashBannerStaysClosed() {
        app = AppRun("Europe" to "RU")
        val page = app.catalogHome()
        app.waitFor("the flash banner") { app.allFragments().any { it is BannerFragment && it.view != null } }
        val banner = app.allFragments().filterIsInstance<BannerFragment>().first()
        banner.requireView().findViewById<View>(R.id.ibClose).performClick()
        // Closing hides the banner's whole view at once, without a wait.
        assertEquals(View.GONE, banner.requireView().visibility)
        // The closed state is also stored, which is what keeps it closed.
        assertTrue(app.storage.isBannerClosed)
    }

    @Test
    fun viewedProductsShowAsRecentlyViewed() {
        app = AppRun("Europe" to "RU")
        app.openProduct("WATER", "Water ionizer, 1 device")
        // Each settle lets a step finish before the next one: the page opens, goes back, the
        // search tab opens, and then the catalog tab.
        app.settle()
        app.screen<CatalogProductScreen>()!!.requireView().findViewById<View>(R.id.back).performClick()
        app.settle()
        app.shopTab(1)
        app.settle()
        app.shopTab(0)
        app.waitFor("the recently viewed strip") {
            // The strip lists the viewed product by its short title, without the part after the
            // comma.
            app.screen<CatalogCategoriesPage>()?.view?.findViewById<RecyclerView>(R.id.recently)?.texts(R.id.title) == listOf("Water ionizer")
        }
        // The strip's product is fetched by code, here 1004, from the products endpoint.
        assertTrue(app.server.requests.any { it.startsWith("GET /m/ru/catalog/products/1004/") })
    }

    @Test
    fun searchShowsHintsFindsProductsAndKeepsHistory() {
        app = AppRun("Europe" to "RU")
        app.login("1000001", "anna2024")
        app.shopTab(1)
        app.waitFor("the search page") { app.screen<SearchPage>()?.view != null }
        val v = app.screen<SearchPage>()!!.requireView()
        val hints = v.findViewById<FlowLayout>(R.id.tagsList)
        // Four hint tags are expected, and the first one, "vitamin c", is checked by its text.
        app.waitFor("the hints") { hints.childCount == 4 }
        assertEquals("vitamin c", (hints.getChildAt(0) as TextView).text.toString())
        v.findViewById<EditText>(R.id.searchQuery).setText("zzz")
        // A query that matches nothing shows the empty block instead of results.
        app.waitFor("nothing found") { v.findViewById<View>(R.id.emptyBlock).visibility == View.VISIBLE }
        app.settle()
        // Tapping the second hint runs a search that finds only Magnesium B6.
        hints.getChildAt(1).performClick()
        val results = { v.findViewById<RecyclerView>(R.id.recycler) }
        app.waitFor("the found products") { results().texts(R.id.name) == listOf("Magnesium B6, 90 tablets") }
        // The count heading uses the singular for one result.
        assertEquals("1 result", text(v, R.id.contentTitle))
        app.tapRow(results, R.id.name, "Magnesium B6, 90 tablets")
        app.waitFor("the product page") { app.screen<CatalogProductScreen>()?.view?.let { text(it, R.id.title) } == "Magnesium B6" }
        app.settle() // the user reads the page before going back
        app.screen<CatalogProductScreen>()!!.requireView().findViewById<View>(R.id.back).performClick()
        // The product page must be gone before the query is cleared, so that the history is read
        // from the search page.
        app.waitFor("the product page closed") { app.screen<CatalogProductScreen>() == null }
        // An empty query makes the search page show its history list instead of results.
        v.findViewById<EditText>(R.id.searchQuery).setText("")
        val history = { v.findViewById<RecyclerView>(R.id.historyRecycler) }
        app.tapRow(history, R.id.title, "Magnesium B6")
        app.waitFor("the history's product and query") {
            // A history entry opens the product and also puts its title back into the query field.
            app.screen<CatalogProductScreen>()?.view?.let { text(it, R.id.title) } == "Magnesium B6" && v.findViewById<EditText>(R.id.searchQuery).text.toString() == "Magnesium B6"
        }
    }
}
