/*
 * Forwards taps on ProductItemMiddle rows as ProductSelected events. Each selection is also
 * recorded through YandexMetrics with the stored device identifier and the product identifier.
 */
package com.garrorel.app.components.catalog.listeners

import android.view.View
import com.garrorel.app.YandexMetrics
import com.garrorel.app.components.catalog.CatalogEvents
import com.garrorel.app.components.catalog.items.products.ProductItemMiddle
import com.garrorel.app.core.events.EventManager
import com.garrorel.app.utils.AppStorage
import eu.davidea.flexibleadapter.FlexibleAdapter

class SimilarListener(
    val storage: AppStorage,
    val eventManager: EventManager) : FlexibleAdapter.OnItemClickListener {

    /**
     * Starts empty, so until a list is assigned every tap fails the bounds check below and returns
     * false.
     */
    var items: List<ProductItemMiddle> = ArrayList()

    override fun onItemClick(view: View, position: Int): Boolean {
        if (position >= items.size) return false
        val item = items[position]
        eventManager.dispatch(CatalogEvents.ProductSelected(item.product))

        YandexMetrics.productSelectedFromInterested(storage.deviceImei, item.product.identifier)

        return true
    }
}
