/*
 * Drives the orders list flow. run asks for the first online page and starts a loader, and the
 * first OrdersReceived fills the list screen, opens it and stops the loader. Choosing an order
 * starts a DetailOrderController keyed by the order id, and back navigation dispatches
 * StopOrdersController before the base handling.
 */
package com.garrorel.app.components.orders

import com.garrorel.app.components.loader.LoaderEvents
import com.garrorel.app.components.orders.detail.DetailOrderController
import com.garrorel.app.components.orders.list.OrdersScreen
import com.garrorel.app.core.BaseController
import com.garrorel.app.core.BaseScreen
import com.garrorel.app.core.events.EventBus.Event

class OrdersController: BaseController() {

    private val ordersScreen: OrdersScreen by lazy { OrdersScreen() }

    private var chosenOrderId = ""


    override fun run() {

        // Because of listenOnce, only the first OrdersReceived after run reaches handleEvents
        // here; later ones are not handled by this controller.
        eventManager.listenOnce(OrdersEvents.OrdersReceived::class.java)
        eventManager.listen(OrdersEvents.OpenOrderDetailScreen::class.java)

        eventManager.dispatch(OrdersEvents.OrdersRequest(1, true))
        eventManager.dispatch(LoaderEvents.StartNotFreezingProgressBar())
    }

    override fun handleEvents(event: Event) {
        when (event) {
            is OrdersEvents.OrdersReceived -> {
                val list = ordersScreen.ordersList
                // The screen's existing list is refilled in place before the screen opens, so the
                // new orders are there when it appears.
                list.clear()
                list.addAll(event.list)

                openScreen(ordersScreen.javaClass.name)
                eventManager.dispatch(LoaderEvents.StopNotFreezingProgressBar)
            }

            is OrdersEvents.OpenOrderDetailScreen -> {
                chosenOrderId = event.orderId

                // The order id serves both as the controller tag and as the id entry that
                // createController casts back to String.
                controllerManager.startController(event.orderId,
                    mapOf("id" to event.orderId))

            }
        }
    }

    override fun createController(tag: String, data: Map<String, Any>): BaseController {
        return DetailOrderController(data["id"] as String)
    }


    override fun createScreen(screenTag: String): BaseScreen {
        return ordersScreen
    }


    override fun onBackPressed(): Boolean {
        eventManager.dispatch(OrdersEvents.StopOrdersController)
        return super.onBackPressed()
    }
}
