/*
 * Toggles a catalog product's favorite flag on tap, logs an add or remove metric with the device
 * id and product name, dispatches the product as a favorites event and then refreshes the screen's
 * favorite state.
 */
package com.garrorel.app.components.catalog

import android.view.View
import com.garrorel.app.YandexMetrics
import com.garrorel.app.components.catalog.product.CatalogProduct
import com.garrorel.app.components.favorites.FavoritesEvents

internal class FavoriteClickListener(
    private val product: CatalogProduct,
    private val screen: CatalogProductScreen,
    private val labelAdapter: CatalogProductScreen.LabelAdapter,
    private val materialsAdapter: CatalogProductScreen.DownloadsAdapter,
    private val certificatesAdapter: CatalogProductScreen.DownloadsAdapter,
) : View.OnClickListener {
    override fun onClick(view: View?) {
        // isFavorite is an integer flag: 1 becomes 0, and any other value, such as 0 or 2, becomes
        // 1.
        product.isFavorite = if (product.isFavorite == 1) 0 else 1

        // Tests the new value, so turning the flag on logs an add.
        if (product.isFavorite == 1) {
            YandexMetrics.productAddToFavorites(screen.storage.deviceImei, product.name)
        } else {
            YandexMetrics.productRemoveFromFavorites(screen.storage.deviceImei, product.name)
        }
        // Sent for both add and remove; receivers read the flipped flag from the product.
        screen.eventManager.dispatch(FavoritesEvents.FavoritesAdd(product))
        // Runs after the flag changes.
        screen.updateFavoriteState()
    }
}
