/*
 * Turns a click on a search-history row into two events on the shared EventManager. First it sends
 * the entry's query, then it selects a product built from that same entry.
 */
package com.garrorel.app.components.catalog.search.listeners

import android.view.View
import com.garrorel.app.components.catalog.CatalogEvents
import com.garrorel.app.components.catalog.product.CatalogProduct
import com.garrorel.app.components.catalog.search.SearchEvents
import com.garrorel.app.components.catalog.search.history.SearchHistoryQuery
import com.garrorel.app.core.events.EventManager
import eu.davidea.flexibleadapter.FlexibleAdapter

class HistoryListener(
        val eventManager: EventManager,
        val items: ArrayList<SearchHistoryQuery>
) : FlexibleAdapter.OnItemClickListener {
    override fun onItemClick(view: View?, position: Int): Boolean {
        // The position indexes items directly, so items must be in the adapter's order; a position
        // out of range throws.
        val data = items[position]
        // The chosen entry's query goes back into the search field.
        eventManager.dispatch(SearchEvents.SearchHistoryAdd(data.query))
        // The product gets only the entry's query and identifier, with zero and empty strings in
        // its other arguments.
        eventManager.dispatch(CatalogEvents.ProductSelected(CatalogProduct(data.query, data.identifier, 0.0f, "", "")))
        return true
    }
}
