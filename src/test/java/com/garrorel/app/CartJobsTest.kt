/*
 * Robolectric tests that drive the shop as a signed-in member of the RU store: adding products to
 * the cart from a product page and from a product card, opening the web cart tab, and listing and
 * removing favourites. Each test starts a fresh AppRun, acts through views found by resource id
 * and then checks two things: what the screens show, and what the stub server recorded, either in
 * the member's stored data or in its list of requests. Conditions are awaited with waitFor rather
 * than checked once, because the screens fill in after server answers.
 */
package com.garrorel.app

import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garrorel.app.common.BottomMenuFragment
import com.garrorel.app.components.catalog.CatalogProductScreen
import com.garrorel.app.components.catalog.cart.CartPage
import com.garrorel.app.components.favorites.FavoritesPage
import com.garrorel.app.stubs.server.arr
import com.garrorel.app.stubs.server.obj
import com.garrorel.app.stubs.server.objs
import com.garrorel.app.stubs.server.str
import com.garrorel.app.stubs.server.strs
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class CartJobsTest : ShopJobsTest() {
    /**
     * Reads the cart counter on the third bottom-menu row, position 2, which is the cart tab in
     * the shopTab numbering. The text is returned only while the counter is visible, so a hidden
     * counter gives null and a waitFor comparing it with "1" or "2" keeps waiting.
     */
    private fun AppRun.cartBadge() = screen<BottomMenuFragment>()?.view?.findViewById<RecyclerView>(R.id.bottomMenuRecycler)
        ?.findViewHolderForAdapterPosition(2)?.itemView?.findViewById<TextView>(R.id.cartItemsCounter)
        ?.takeIf { it.visibility == View.VISIBLE }?.text?.toString()

    /**
     * The product codes stored on the server in member 1000001's favorites array, in stored order,
     * for example ["1004"] once only the water ionizer is left.
     */
    private fun AppRun.favourites() = server.member("1000001")!!.arr("favorites").strs()

    @Test
    fun productPageAddsToTheCartAndTheBadgeCounts() {
        app = AppRun("Europe" to "RU")
        val screen = app.openProduct("WATER", "Water ionizer, 1 device")
        screen.requireView().findViewById<Button>(R.id.addToCart).performClick()
        app.waitFor("the badge") { app.cartBadge() == "1" }
        // The server keeps the cart as an object keyed by member and product code, here
        // "1000001/1004" for the water ionizer, whose value is the quantity.
        assertEquals(1, app.server.member("1000001")!!.obj("cart").get("1000001/1004").asInt)
        // After the add, the product page still shows its add button, so the same product can be
        // added again.
        assertTrue(screen.requireView().findViewById<Button>(R.id.addToCart).visibility == View.VISIBLE)
    }

    @Test
    fun productCardAddsToTheCart() {
        app = AppRun("Europe" to "RU")
        val page = app.catalogHome()
        page.requireView().findViewById<Button>(R.id.tab_top).performClick()
        val rv = page.requireView().findViewById<RecyclerView>(R.id.recycler)
        app.waitFor("the top products") { rv.texts(R.id.name).contains("Vitamin C 500, 60 capsules") }
        // Position 0 is the first top product, Vitamin C 500, product 1001. Two taps on the same
        // card must add two units and lift the badge from none to "2".
        rv.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<Button>(R.id.addToCart).performClick()
        rv.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<Button>(R.id.addToCart).performClick()
        app.waitFor("the badge") { app.cartBadge() == "2" }
        assertTrue(app.server.requests.any { it.startsWith("POST /m/ru/cart/add/") })
        // sold out since the list loaded: the server refuses the add, and the card comes back
        app.server.seed.arr("products").objs().first { it.str("CODE") == "1001" }.add("STOCK", JsonObject())
        rv.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<Button>(R.id.addToCart).performClick()
        // The card is back when its add button shows again and its progress indicator is hidden.
        app.waitFor("the card back") { rv.findViewHolderForAdapterPosition(0)?.itemView?.let {
            it.findViewById<View>(R.id.addToCart).isShown && !it.findViewById<View>(R.id.progressAddToCart).isShown } == true }
        // The refused add is checked on the last add request only, because the two earlier adds
        // were accepted.
        assertTrue(app.server.requests.last { it.startsWith("POST /m/ru/cart/add/") }.endsWith("-> 400"))
    }

    @Test
    fun cartTabShowsTheWebCartWithTheMobileToken() {
        app = AppRun("Europe" to "RU")
        app.login("1000001", "anna2024")
        app.shopTab(2)
        app.waitFor("the cart page") { app.screen<CartPage>()?.view != null }
        val web = shadowOf(app.screen<CartPage>()!!.requireView().findViewById<WebView>(R.id.webview))
        // the web cart of the member's country, in their language
        assertTrue(web.lastLoadedUrl, web.lastLoadedUrl.startsWith("https://ru.") && web.lastLoadedUrl.endsWith("/restApi/webview/basket/?language=en"))
        // The web view must send the token the app stored for the mobile session as the
        // X-Access-Token header, not only load the URL.
        assertEquals(app.storage.mobileAccessToken, web.lastAdditionalHttpHeaders["X-Access-Token"])
    }

    @Test
    fun favouritesTabListsTheMembersFavourites() {
        app = AppRun("Europe" to "RU")
        app.login("1000001", "anna2024")
        app.shopTab(3)
        app.waitFor("the favourites") {
            // The order is checked as well as the names: Vitamin C first, then the water ionizer.
            app.screen<FavoritesPage>()?.view?.findViewById<RecyclerView>(R.id.recycler)?.texts(R.id.name) == listOf("Vitamin C 500, 60 capsules", "Water ionizer, 1 device")
        }
        // The title carries the count of listed favourites.
        assertEquals("Favourites (2)", app.screen<FavoritesPage>()!!.requireView().findViewById<TextView>(R.id.title).text.toString())
    }

    @Test
    fun heartsToggleFavouritesOnTheServer() {
        app = AppRun("Europe" to "RU")
        app.login("1000001", "anna2024")
        app.shopTab(3)
        val rv = { app.screen<FavoritesPage>()!!.requireView().findViewById<RecyclerView>(R.id.recycler) }
        app.waitFor("the favourites") { app.screen<FavoritesPage>()?.view != null && rv().texts(R.id.name).size == 2 }
        // Tapping the heart on row 0 removes Vitamin C, product 1001. The wait then needs both
        // sides to agree: the server keeps only "1004", and the list shows only the water ionizer.
        rv().findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.favoriteBtn).performClick()
        app.waitFor("one favourite left") { app.favourites() == listOf("1004") && rv().texts(R.id.name) == listOf("Water ionizer, 1 device") }
        // the heart on a product page, with the favourites page behind it
        app.tapRow(rv, R.id.name, "Water ionizer, 1 device")
        app.waitFor("the product page") { app.screen<CatalogProductScreen>()?.view != null }
        app.screen<CatalogProductScreen>()!!.requireView().findViewById<View>(R.id.favoriteBtn).performClick()
        // The favourites page sits behind the product page, yet its list must also empty when the
        // heart is tapped there, while the server's favourites become empty.
        app.waitFor("no favourite left") { app.favourites().isEmpty() && rv().texts(R.id.name).isEmpty() }
    }
}
