/*
 * Declares the EventBus events for the notifications screen. They cover opening the history, an
 * order or a single notification, requesting new or last notifications, marking them or the badge
 * as read, and delivering received lists or a push notification.
 */
package com.garrorel.app.components.notifications

import com.garrorel.app.core.events.EventBus
import com.garrorel.app.models.data.Notification

class NotificationsEvents {
    object OpenNotificationsHistory : EventBus.Event()
    object StopNotificationScreen : EventBus.Event()
    data class OpenOrderInfo(val orderId: String) : EventBus.Event()
    data class OpenNotificationInfo(val notification: Notification?) : EventBus.Event()
    object RequestNewNotifications  : EventBus.Event()
    object RequestLastNotifications : EventBus.Event()
    object MarkAsRead : EventBus.Event()
    object MarkBadgeAsRead : EventBus.Event()
    /**
     * Unlike the other events, the two Receive events also pass their list to the EventBus.Event
     * constructor.
     */
    data class ReceiveNewNotifications(val notificationList: List<Notification>) : EventBus.Event(notificationList)
    data class ReceiveLastNotifications(val notificationList: List<Notification>) : EventBus.Event(notificationList)
    data class FcmNotificationReceived(val notification: Notification) : EventBus.Event()
}
