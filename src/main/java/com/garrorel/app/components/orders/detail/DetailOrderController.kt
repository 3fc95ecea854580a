/*
 * Loads and opens the detail view of one order. run listens once for OrderDetailReceived, sends a
 * request with the order id and starts a non-freezing progress bar. The reply stops the bar, and
 * an order with a nonzero id is handed to the lazily created screen, which is then opened.
 */
package com.garrorel.app.components.orders.detail

import com.garrorel.app.components.loader.LoaderEvents
import com.garrorel.app.components.orders.OrdersEvents
import com.garrorel.app.core.BaseController
import com.garrorel.app.core.BaseScreen
import com.garrorel.app.core.events.EventBus

class DetailOrderController(
        private val currentOrderId: String
) : BaseController() {

    private val screen by lazy { DetailOrderScreen() }

    override fun run() {
        // listenOnce means only the first OrderDetailReceived reaches handleEvents.
        eventManager.listenOnce(OrdersEvents.OrderDetailReceived::class.java)
        eventManager.dispatch(OrdersEvents.OrderDetailRequest(currentOrderId))
        eventManager.dispatch(LoaderEvents.StartNotFreezingProgressBar())
    }

    override fun handleEvents(event: EventBus.Event) {
        with(event) {
            when (this) {
                is OrdersEvents.OrderDetailReceived -> {
                    eventManager.dispatch(LoaderEvents.StopNotFreezingProgressBar)
                    // With an order id of 0, the progress bar stops but no screen opens.
                    if (this.order.orderId != 0) {
                            screen.order = this.order
                        openScreen(screen.javaClass.name)
                    }
                }
            }
        }
    }

    override fun createScreen(screenTag: String): BaseScreen {
        // Returns the same instance whatever the tag, so it still holds the order set just before
        // openScreen.
        return screen
    }
}
