/*
 * Answers notification-settings requests on the event bus by calling the backend with the stored
 * mobile access token, then turning each outcome into another event or a storage flag. The init
 * block registers the four request types. handleEvents picks a branch by event type and passes the
 * backend call, the event's code and callbacks to exec.
 */
package com.garrorel.app.components.settings.notifications

import com.garrorel.app.backend.BackendNotifications
import com.garrorel.app.components.loader.LoaderEvents
import com.garrorel.app.core.BackendComponent
import com.garrorel.app.core.events.EventBus
import com.garrorel.app.models.data.NotificationsInfo
import com.garrorel.app.utils.AppStorage

class NotificationsSettingsComponent(private val backend: BackendNotifications,
                                     private val storage: AppStorage) : BackendComponent() {
	init {
		eventManager.listen(NotificationsSettingsEvents.NotificationsInfoRequest::class.java)
		eventManager.listen(NotificationsSettingsEvents.UpdateFCMToken::class.java)
		eventManager.listen(NotificationsSettingsEvents.UpdatePromoNotificationsStatus::class.java)
		eventManager.listen(NotificationsSettingsEvents.UpdateOrderNotificationsStatus::class.java)
	}

	override fun handleEvents(event: EventBus.Event) {
		if (event is NotificationsSettingsEvents.NotificationsInfoRequest) {
			// The third argument hands the received info to the controller. The fifth stops the
			// progress bar that the controller started.
			exec(
				backend.getNotificationsInfo(storage.mobileAccessToken), event.code,
				{ info: NotificationsInfo ->
					eventManager.dispatch(NotificationsSettingsEvents.NotificationsInfoReceived(info))
				},
				null,
				{ eventManager.dispatch(LoaderEvents.StopProgressBar()) }
			)
		} else if (event is NotificationsSettingsEvents.UpdateFCMToken) {
			// The sent flag in storage is set to true by the third callback and to false by the
			// fifth, so it tracks the latest attempt.
			exec(
				backend.setFirebaseToken(storage.mobileAccessToken, event.token), event.code,
				{ storage.isFCMTokenWasSent = true },
				null,
				{ storage.isFCMTokenWasSent = false }
			)
		} else if (event is NotificationsSettingsEvents.UpdatePromoNotificationsStatus) {
            // A null firebase token is sent as an empty string. The callbacks dispatch either the
            // shared Updated event or the promo-specific Failed event.
            exec(
                backend.updatePromoNotificationsStatus(storage.mobileAccessToken,
                    event.promoInt, event.firebaseToken ?: ""), event.code,
                { eventManager.dispatch(NotificationsSettingsEvents.NotificationsInfoUpdated) },
                null,
                { eventManager.dispatch(NotificationsSettingsEvents.UpdatePromoNotificationsFailed) }
            )
        } else if (event is NotificationsSettingsEvents.UpdateOrderNotificationsStatus) {
            exec(
                backend.updateOrderNotificationsStatus(storage.mobileAccessToken,
                    event.orderInt, event.firebaseToken ?: ""), event.code,
                { eventManager.dispatch(NotificationsSettingsEvents.NotificationsInfoUpdated) },
                null,
                { eventManager.dispatch(NotificationsSettingsEvents.UpdateOrderNotificationsFailed) }
            )
		}
	}
}
