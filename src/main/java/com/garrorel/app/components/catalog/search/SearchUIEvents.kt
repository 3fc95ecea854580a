/*
 * UIFind carries a query that SearchController turns into a catalog search; UIFound carries back
 * the products found.
 */
package com.garrorel.app.components.catalog.search

import com.garrorel.app.components.catalog.product.CatalogProduct
import com.garrorel.app.core.events.EventBus

class SearchUIEvents {
    class UIFind(val query: String): EventBus.Event(query)
    class UIFound(val products: List<CatalogProduct>): EventBus.Event(products)
}
