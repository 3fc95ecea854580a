/*
 * Serves cart requests that arrive over the event bus by calling the backend cart API and
 * reporting the results back as events. The init block subscribes to quantity and add requests,
 * and handleEvents routes each one to its handler. Each handler reads the mobile access token from
 * storage, then passes the backend call and the event's code to exec. On success it records a
 * metrics event and dispatches QuantityUpdated, and the error callbacks are left empty.
 */
package com.garrorel.app.components.catalog.cart

import com.garrorel.app.YandexMetrics
import com.garrorel.app.backend.BackendCart
import com.garrorel.app.core.BackendComponent
import com.garrorel.app.core.events.EventBus
import com.garrorel.app.utils.AppStorage

class CartComponent(
    var backend: BackendCart,
    private val storage: AppStorage,
) : BackendComponent() {
    init {
        eventManager.listen(CartEvents.GetQuantityProducts::class.java)
        eventManager.listen(CartEvents.ProductAdd::class.java)
    }

    override fun handleEvents(event: EventBus.Event) {
        when (event) {
            is CartEvents.GetQuantityProducts -> {
                getProducts(event)
            }

            is CartEvents.ProductAdd -> {
                addProduct(event)
            }

        }
    }

    private fun getProducts(event: CartEvents.GetQuantityProducts) {
        val mtoken: String = storage.mobileAccessToken
        exec(
            backend.quantity(mtoken),
            event.code, {
            YandexMetrics.cartPaidItems(storage.deviceImei, it.quantity.toString())
            eventManager.dispatch(CartEvents.QuantityUpdated(it.quantity))
            }, {
            })
    }


    private fun addProduct(event: CartEvents.ProductAdd) {
        val mtoken: String = storage.mobileAccessToken
        // The stored group recipient member id is sent as the last argument of the add call.
        val gid: String = storage.currentGroupRecipientMemberId

        exec(
            backend.add(mtoken, event.identifier, event.quantity, gid), event.code,{
                YandexMetrics.homeAddProductToCart(storage.deviceImei, event.identifier)
                eventManager.dispatch(CartEvents.QuantityUpdated(it.quantity))
            eventManager.dispatch(CartEvents.ProductAdded(event.identifier))
            // This component listens for GetQuantityProducts itself, so every successful add
            // triggers a second backend quantity request right after the count from the add
            // response.
            eventManager.dispatch(CartEvents.GetQuantityProducts())
            }, {
            })
    }
}
