/*
 * Shows the one CartPage created with the controller on the main screen when run, and turns each
 * ProductAdd event into a GetQuantityProducts request so the cart count is fetched again.
 */
package com.garrorel.app.components.catalog.cart

import com.garrorel.app.components.main.MainEvents
import com.garrorel.app.core.BaseController
import com.garrorel.app.core.events.EventBus

class CartController : BaseController() {
    private val page = CartPage()

    init {
        eventManager.listen(CartEvents.ProductAdd::class.java)
        eventManager.listen(CartEvents.ProductRemove::class.java)
    }

    override fun run(){
        eventManager.dispatch(MainEvents.OpenPage(this, page))
    }

    override fun handleEvents(event: EventBus.Event) {
    when (event) {
        is CartEvents.ProductAdd -> {
            eventManager.dispatch(CartEvents.GetQuantityProducts())
            return
        }
    }
    }
}
