/*
 * Declares the event types passed between the controller, the component and other listeners.
 * Objects carry no data, and classes carry a payload.
 */
package com.garrorel.app.components.settings.notifications

import com.garrorel.app.core.events.EventBus
import com.garrorel.app.models.data.NotificationsInfo

class NotificationsSettingsEvents {
    object NotificationsInfoRequest : EventBus.Event()
    class NotificationsInfoReceived(val info: NotificationsInfo) : EventBus.Event()
    /**
     * The component passes the Int status to the backend unchanged and sends a null firebase token
     * as an empty string.
     */
    class UpdatePromoNotificationsStatus(val promoInt: Int,
                                         val firebaseToken: String?) : EventBus.Event()
    class UpdateOrderNotificationsStatus(val orderInt: Int,
                                         val firebaseToken: String?) : EventBus.Event()
    object NotificationsInfoUpdated : EventBus.Event()
    object UpdatePromoNotificationsFailed : EventBus.Event()
    object UpdateOrderNotificationsFailed : EventBus.Event()
    object UpdateNotificationsFailed : EventBus.Event()
    object UpdateFCMTokenRequest : EventBus.Event()
    /**
     * The component sends this token to the backend.
     */
    class UpdateFCMToken(val token: String) : EventBus.Event()
    object SendFCMToken : EventBus.Event()
    class OnNewTokenTriggered(val token: String) : EventBus.Event()
}
