/*
 * Keeps an in-memory copy of the user's favorite products and calls the favorites backend in reply
 * to bus events. A FavoritesLoad fetches the list with the stored access token, replaces the local
 * copy and announces the result. A FavoritesAdd sends the toggle call and mirrors it locally. Both
 * paths dispatch FavoritesUpdated with whether any favorites remain, so listeners can react
 * without holding the list.
 */
package com.garrorel.app.components.favorites

import com.garrorel.app.backend.BackendFavorites
import com.garrorel.app.components.catalog.product.CatalogProduct
import com.garrorel.app.core.BackendComponent
import com.garrorel.app.core.events.EventBus
import com.garrorel.app.utils.AppStorage

class FavoritesComponent(var backend: BackendFavorites, private val storage: AppStorage) :
    BackendComponent() {

    /**
     * Mirrors the server list; it is replaced on each load and changed only after a toggle call
     * returns to the success lambda.
     */
    private var favorites = mutableListOf<CatalogProduct>()

    init {
        eventManager.listen(FavoritesEvents.FavoritesLoad::class.java)
        eventManager.listen(FavoritesEvents.FavoritesAdd::class.java)
    }

    override fun handleEvents(event: EventBus.Event) {
        if (event is FavoritesEvents.FavoritesLoad) {
            getFavorites(event)
        } else if (event is FavoritesEvents.FavoritesAdd) {
            add(event)
        }
    }

    private fun getFavorites(event: FavoritesEvents.FavoritesLoad) {
        exec(
            backend.list(storage.mobileAccessToken),
            event.code,
            { l ->
                favorites.clear()
                favorites.addAll(l)
                eventManager.dispatch(FavoritesEvents.FavoritesLoaded(l))
                eventManager.dispatch(FavoritesEvents.FavoritesUpdated(l.isNotEmpty()))
            },
            {}
        )
    }

    private fun add(event: FavoritesEvents.FavoritesAdd) {

        exec(
            backend.add(event.product.identifier, storage.mobileAccessToken),
            event.code,
            {

                // The backend call toggles the product: remove it if present, otherwise add it
                if (favorites.contains(event.product)) {
                    // contains and remove rely on CatalogProduct equality, so a product object
                    // that differs from the stored one would be added rather than removed.
                    favorites.remove(event.product)
                } else {
                    favorites.add(event.product)
                }

                // Sent before FavoritesAdded, so the flag already reflects the toggle when the
                // product event arrives.
                eventManager.dispatch(FavoritesEvents.FavoritesUpdated(favorites.isNotEmpty()))
                eventManager.dispatch(FavoritesEvents.FavoritesAdded(event.product))
            },
            {}
        )
    }
}
