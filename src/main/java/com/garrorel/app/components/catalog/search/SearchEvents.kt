/*
 * Groups search event types for loading hints, finding products by query and returning them, and
 * adding a query to history. Events with a payload pass it to EventBus.Event.
 */
package com.garrorel.app.components.catalog.search

import com.garrorel.app.components.catalog.product.CatalogProduct
import com.garrorel.app.core.events.EventBus

class SearchEvents {

    class SearchHintsLoad() : EventBus.Event()
    class SearchHintsLoaded(val hints: List<String>) : EventBus.Event(hints)

    class Find(val query: String) : EventBus.Event(query)
    class Found(val products: List<CatalogProduct>) : EventBus.Event(products)

    class SearchHistoryAdd(val query: String) : EventBus.Event(query)
}
