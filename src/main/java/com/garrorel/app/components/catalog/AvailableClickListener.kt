/*
 * Handles a tap on a catalog product's availability control by sending two events through the
 * product screen's event manager: first a loader start with the primary red background, then an
 * availability event. The availability event carries the product's available list and the office
 * list kept in a shared field on CatalogProductScreen.
 */
package com.garrorel.app.components.catalog

import android.view.View
import com.garrorel.app.R
import com.garrorel.app.components.catalog.product.CatalogProduct
import com.garrorel.app.components.loader.LoaderEvents
import com.garrorel.app.components.main.MainEvents

internal class AvailableClickListener(
    private val product: CatalogProduct,
    private val screen: CatalogProductScreen,
    private val labelAdapter: CatalogProductScreen.LabelAdapter,
    private val materialsAdapter: CatalogProductScreen.DownloadsAdapter,
    private val certificatesAdapter: CatalogProductScreen.DownloadsAdapter,
) : View.OnClickListener {
    override fun onClick(view: View?) {
        // Dispatched before the availability event, so the loader start reaches the event manager
        // first.
        screen.eventManager.dispatch(LoaderEvents.StartProgressBar(background = R.color.colorPrimaryRed))
        // Sends an empty list when the product has no availability, and the offices from the
        // shared field OfficesResultHandler writes.
        screen.eventManager.dispatch(
            MainEvents.AvailableEvent(
                null,
                product?.available ?: listOf(),
                CatalogProductScreen.offices.OFFICES,
            ),
        )
    }
}
