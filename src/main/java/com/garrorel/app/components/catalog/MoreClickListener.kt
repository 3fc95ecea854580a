/*
 * Toggles the expanded product description. It flips the screen's moreLayoutVisible, logs the tap
 * with the stored device identifier and the product name, and then refreshes the description.
 */
package com.garrorel.app.components.catalog

import android.view.View
import com.garrorel.app.YandexMetrics
import com.garrorel.app.components.catalog.product.CatalogProduct

internal class MoreClickListener(
    private val product: CatalogProduct,
    private val screen: CatalogProductScreen,
    private val labelAdapter: CatalogProductScreen.LabelAdapter,
    private val materialsAdapter: CatalogProductScreen.DownloadsAdapter,
    private val certificatesAdapter: CatalogProductScreen.DownloadsAdapter,
) : View.OnClickListener {
    override fun onClick(view: View?) {
        screen.moreLayoutVisible = !screen.moreLayoutVisible

        YandexMetrics.productShowMoreDescription(screen.storage.deviceImei, product.name)
        // Runs after the flip, so the refresh sees the new flag value.
        screen.updateDescription()
    }
}
