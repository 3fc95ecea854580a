/*
 * Tracks the product pages a user has opened as a stack and drives them through the event bus.
 * Selecting a product pushes it, opens a tagged product screen in either the orders flow or the
 * main menu, and requests its details. Closing a page pops the stack and tells the page underneath
 * to refresh. Load events swap fresher copies into the stack, and createScreen builds each new
 * screen from the newest entry plus a one-shot dummy flag.
 */
package com.garrorel.app.components.shop

import com.garrorel.app.CoralApp
import com.garrorel.app.components.catalog.CatalogEvents
import com.garrorel.app.components.catalog.CatalogProductScreen
import com.garrorel.app.components.catalog.cart.CartEvents
import com.garrorel.app.components.catalog.product.CatalogProduct
import com.garrorel.app.components.main.MainEvents
import com.garrorel.app.components.orders.OrdersEvents
import com.garrorel.app.core.BaseController
import com.garrorel.app.core.BaseScreen
import com.garrorel.app.core.events.EventBus

class ShopController : BaseController() {

    /**
     * Stack of opened products, newest last. A dummy page pushes null so that pops stay aligned
     * with the pages opened.
     */
    private val selectedProducts = mutableListOf<CatalogProduct?>()
    /**
     * Set by OpenProductDummy and cleared in createScreen, so it affects only the next screen
     * built.
     */
    private var openDummy = false

    override fun run() {
        isStoppable = false
        eventManager.listen(CatalogEvents.ProductSelected::class.java)
        eventManager.listen(CatalogEvents.CloseProduct::class.java)
        eventManager.listen(CatalogEvents.ProductInfoLoaded::class.java)
        eventManager.listen(CatalogEvents.ProductsImageLoaded::class.java)
        eventManager.listen(CatalogEvents.AddProduct::class.java)
        eventManager.listen(CatalogEvents.OpenProductDummy::class.java)
    }

    override fun handleEvents(event: EventBus.Event) {
        when (event) {
            is CatalogEvents.ProductSelected -> {
                selectedProducts.add(event.product)
                // The tag includes the identifier, so each product gets its own screen tag. The
                // product is pushed above before the screen is requested, and createScreen reads
                // the newest entry.
                val screen = screenManager.getScreen("CATALOG_PRODUCT_SCREEN" + event.product.identifier).apply {
                    init(this@ShopController, "CATALOG_PRODUCT_SCREEN" + event.product.identifier)
                }
                if (CoralApp.instance.storage.openProductFromProfile)
                    eventManager.dispatch(OrdersEvents.OpenOrderScreen(screen))
                else eventManager.dispatch(MainEvents.OpenScreenWithMenu(screen))
                eventManager.dispatch(CatalogEvents.ProductInfoLoad(event.product.identifier))
            }

            is CatalogEvents.OpenProductDummy -> {
                openDummy = true
                selectedProducts.add(null)
                val screen = screenManager.getScreen("CATALOG_PRODUCT_SCREEN").apply {
                    init(this@ShopController, "CATALOG_PRODUCT_SCREEN")
                }
                eventManager.dispatch(MainEvents.OpenScreenWithMenu(screen))
            }

            is CatalogEvents.CloseProduct -> {
                // Pops the top page and, if one remains, re-sends its entry, which may be null for
                // a dummy. For example, [A, B] becomes [A] and UpdateProduct(A) fires; closing
                // again leaves [] and sends nothing.
                if (selectedProducts.isNotEmpty()) {
                    selectedProducts.removeAt(selectedProducts.size - 1)
                    if (selectedProducts.isNotEmpty())
                        eventManager.dispatch(CatalogEvents.UpdateProduct(selectedProducts.last()))
                }
            }

            is CatalogEvents.ProductsImageLoaded ->
                updateSelectedProducts(event.product)
            is CatalogEvents.ProductInfoLoaded ->
                updateSelectedProducts(event.product)

            is CatalogEvents.AddProduct ->
                eventManager.dispatch(CartEvents.ProductAdd(event.product.identifier, 1))
        }
    }

    private fun updateSelectedProducts(product: CatalogProduct) {
        // Replaces every entry with the same identifier, since the same product can sit in the
        // stack more than once.
        selectedProducts.forEachIndexed { index, catalogProduct ->
            if (catalogProduct?.identifier == product.identifier)
                selectedProducts[index] = product
        }
    }

    override fun createScreen(screenTag: String): BaseScreen {
        return CatalogProductScreen(storage).apply {
            // With an empty stack the screen gets no product and no dummy flag, but the flag is
            // still reset below.
            if (selectedProducts.isNotEmpty()) {
                product = selectedProducts.last()
                this.openDummy = this@ShopController.openDummy
            }
            this@ShopController.openDummy = false
        }
    }
}
