/*
 * Turns a tap on a row of the favorites list into a ProductSelected event for that row's product.
 * The row is found by its adapter position in the list given at construction.
 */
package com.garrorel.app.components.catalog.listeners

import android.view.View
import com.garrorel.app.components.catalog.CatalogEvents
import com.garrorel.app.components.favorites.items.FavoriteProductItem
import com.garrorel.app.core.events.EventManager
import eu.davidea.flexibleadapter.FlexibleAdapter

class CatalogFavoriteProductsListener (val eventManager: EventManager, val items: List<FavoriteProductItem>): FlexibleAdapter.OnItemClickListener {
    override fun onItemClick(view: View, position: Int): Boolean {
        val item = items[position]
        eventManager.dispatch(CatalogEvents.ProductSelected(item.product))
        return true
    }
}
