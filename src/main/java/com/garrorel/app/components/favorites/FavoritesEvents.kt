/*
 * Event types for the favorites feature; the product or list each one carries is also handed to
 * the base event.
 */
package com.garrorel.app.components.favorites

import com.garrorel.app.components.catalog.product.CatalogProduct
import com.garrorel.app.core.events.EventBus

class FavoritesEvents {

    class ShowFavorites : EventBus.Event()
    class FavoritesLoad() : EventBus.Event()
    class FavoritesLoaded(val favorites: List<CatalogProduct>) : EventBus.Event(favorites)
    class FavoritesProductUpdated(val product: CatalogProduct) : EventBus.Event(product)
    class FavoritesAdd(val product: CatalogProduct) : EventBus.Event(product)
    class FavoritesAdded(val product: CatalogProduct) : EventBus.Event(product)
    class FavoritesRemoved(val product: CatalogProduct) : EventBus.Event(product)
    /**
     * isNotify is true when at least one favorite exists, since every dispatcher shown passes a
     * non-empty check.
     */
    class FavoritesUpdated(val isNotify: Boolean) : EventBus.Event()
}
