/*
 * Serves order requests from the event bus by calling the orders backend and publishing the
 * results as new events. The init block subscribes to the three request types that handleEvents
 * branches on. Every call carries the stored mobile access token and the request's code, and each
 * success callback dispatches a received, canceled or error event.
 */
package com.garrorel.app.components.orders

import com.garrorel.app.backend.BackendOrders
import com.garrorel.app.core.BackendComponent
import com.garrorel.app.core.events.EventBus.Event
import com.garrorel.app.utils.AppStorage

class OrdersComponent(var backend: BackendOrders, val storage: AppStorage): BackendComponent() {

    companion object {
        private const val ITEMS_LIMIT = "10"
        private const val CANCEL_ACTION = "CANCEL"
    }

    init {
        eventManager.listen(OrdersEvents.OrdersRequest::class.java)
        eventManager.listen(OrdersEvents.OrderDetailRequest::class.java)
        eventManager.listen(OrdersEvents.CancelOrderRequest::class.java)
    }


    override fun handleEvents(event: Event) {
        when(event) {
            is OrdersEvents.OrdersRequest ->
                exec(backend.getOrders(storage.mobileAccessToken,
                    ITEMS_LIMIT, event.page.toString(), if(event.online) "ONLINE" else "OFFLINE"), event.code, { order ->
                    eventManager.dispatch(OrdersEvents.OrdersReceived(order))
                })

            is OrdersEvents.OrderDetailRequest ->
                exec(backend.getDetailOrder(storage.mobileAccessToken, event.orderId), event.code, { order ->
                    eventManager.dispatch(OrdersEvents.OrderDetailReceived(order))
                })
            is OrdersEvents.CancelOrderRequest ->
                exec(backend.cancelOrder(storage.mobileAccessToken, event.orderId, CANCEL_ACTION), event.code, { response ->
                    if(response.status) eventManager.dispatch(OrdersEvents.OrderCanceled(event.orderId))
                    else eventManager.dispatch(OrdersEvents.OrderCancelError(response.error))


                })
        }
    }
}
