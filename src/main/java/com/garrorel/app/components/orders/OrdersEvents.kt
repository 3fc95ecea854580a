/*
 * Groups the order-flow event types in one namespace. Requests pair with replies: OrdersRequest
 * with OrdersReceived, OrderDetailRequest with OrderDetailReceived, and CancelOrderRequest with
 * OrderCanceled or OrderCancelError. Signals without a payload are singleton objects, except
 * CloseOrderScreen, which is a class.
 */
package com.garrorel.app.components.orders

import com.garrorel.app.core.BaseScreen
import com.garrorel.app.core.events.EventBus.Event
import com.garrorel.app.models.data.orders.OrderFull
import com.garrorel.app.models.data.orders.OrderShort

class OrdersEvents {
    object OpenOrdersScreen: Event()
    object StopOrdersController: Event()
    class OrdersRequest(val page: Int, val online: Boolean): Event()
    class OrdersReceived (val list: List<OrderShort>): Event()
    class OpenOrderDetailScreen(val orderId: String): Event()
    object CloseOrderDetailScreen: Event()

    class OrderDetailRequest(val orderId: String): Event()
    class OrderDetailReceived (val order: OrderFull): Event()

    class CancelOrderRequest(val orderId: String): Event()
    class OrderCanceled(val orderId: String): Event()
    class OrderCancelError(val error: String): Event()

    class OpenOrderScreen(val screen: BaseScreen): Event()
    class CloseOrderScreen: Event()
}
