/*
 * Groups the cart event types, both requests such as ProductAdd and GetQuantityProducts and
 * results such as ProductAdded and QuantityUpdated, and hands each payload to the EventBus.Event
 * base.
 */
package com.garrorel.app.components.catalog.cart

import com.garrorel.app.components.catalog.product.CatalogProduct
import com.garrorel.app.core.events.EventBus

class CartEvents {
    /**
     * The payload is a map keyed "identifier" and "quantity".
     */
    class ProductAdd(val identifier: String, val quantity: Int) : EventBus.Event(
        hashMapOf(
            "identifier" to identifier,
            "quantity" to quantity
        )
    )

    class ProductAdded(var identifier: String) : EventBus.Event(identifier)

    class ProductRemove(val product: CatalogProduct) : EventBus.Event(product)

    class GetQuantityProducts : EventBus.Event()

    class DataLoaded : EventBus.Event()

    class QuantityUpdated(val quantity: Int) : EventBus.Event(quantity)
}
