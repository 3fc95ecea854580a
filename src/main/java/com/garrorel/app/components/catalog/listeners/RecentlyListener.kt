/*
 * Handles taps on the recently list. It dispatches ProductSelected for the tapped product and then
 * reports the selection through two YandexMetrics calls. Each call passes the device identifier
 * from storage and the product identifier.
 */
package com.garrorel.app.components.catalog.listeners

import android.view.View
import com.garrorel.app.YandexMetrics
import com.garrorel.app.components.catalog.CatalogEvents
import com.garrorel.app.components.catalog.items.products.ProductItemSmall
import com.garrorel.app.core.events.EventManager
import com.garrorel.app.utils.AppStorage
import eu.davidea.flexibleadapter.FlexibleAdapter

class RecentlyListener(
    val storage: AppStorage,
    val eventManager: EventManager, var items: List<ProductItemSmall>) : FlexibleAdapter.OnItemClickListener {
    override fun onItemClick(view: View, position: Int): Boolean {
        // A position at or beyond items.size returns false, so neither the event nor the metrics
        // are sent.
        if (position >= items.size) return false
        val item = items[position]
        eventManager.dispatch(CatalogEvents.ProductSelected(item.product))

        YandexMetrics.homeOpenRecentlyProduct(storage.deviceImei, item.product.identifier)
        YandexMetrics.productSelectedFromRecently(storage.deviceImei, item.product.identifier)

        return true
    }
}
