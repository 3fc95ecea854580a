/*
 * Connects the search UI to the catalog over the event bus. A UIFind query is forwarded as
 * FindProducts. FoundProducts results are stored in products and sent back as UIFound. run opens
 * the SearchPage through MainEvents.OpenPage. createScreen builds the product screen from
 * selectedProduct, so that field must be set before the screen is requested.
 */
package com.garrorel.app.components.catalog.search

import com.garrorel.app.components.catalog.CatalogEvents
import com.garrorel.app.components.catalog.CatalogProductScreen
import com.garrorel.app.components.catalog.product.CatalogProduct
import com.garrorel.app.components.main.MainEvents
import com.garrorel.app.core.BaseController
import com.garrorel.app.core.BaseScreen
import com.garrorel.app.core.events.EventBus

class SearchController : BaseController() {
    var selectedProduct: CatalogProduct? = null
    private val page: SearchPage = SearchPage(storage)
    var products: List<CatalogProduct>

    init {
        // Only these two event types are registered, so handleEvents sees nothing else.
        eventManager.listen(CatalogEvents.FoundProducts::class.java)
        eventManager.listen(SearchUIEvents.UIFind::class.java)

        products = arrayListOf()
    }

    override fun run() {
        eventManager.dispatch(
            MainEvents.OpenPage(
                this,
                page
            )
        )
    }

    override fun createScreen(screenTag: String): BaseScreen {
        when (screenTag) {
            "CATALOG_PRODUCT_SCREEN" -> {
                val screen = CatalogProductScreen(storage)
                // A null selectedProduct is passed through unchanged.
                screen.product = selectedProduct
                return screen
            }
        }
        // Any other tag falls back to BaseController.
        return super.createScreen(screenTag)
    }

    override fun handleEvents(event: EventBus.Event) {
        if (event is SearchUIEvents.UIFind) {
            eventManager.dispatch(CatalogEvents.FindProducts(event.query))
        } else if (event is CatalogEvents.FoundProducts) {
            products = event.products
            eventManager.dispatch(SearchUIEvents.UIFound(products))
        }
    }
}
