/*
 * Maps a tap on a product row to a ProductSelected event for that row's product. Because items is
 * mutable, each tap is looked up in whatever list it holds at that moment.
 */
package com.garrorel.app.components.catalog.listeners

import android.view.View
import com.garrorel.app.components.catalog.CatalogEvents
import com.garrorel.app.components.catalog.items.products.ProductItem
import com.garrorel.app.core.events.EventManager
import eu.davidea.flexibleadapter.FlexibleAdapter

class CatalogProductsListener(val eventManager: EventManager, var items: List<ProductItem>) : FlexibleAdapter.OnItemClickListener {
    override fun onItemClick(view: View, position: Int): Boolean {
        // A position past the end, such as 5 with four items, dispatches nothing and returns
        // false.
        if (position >= items.size) return false
        val item = items[position]
        eventManager.dispatch(CatalogEvents.ProductSelected(item.product))
        return true
    }
}
