/*
 * Turns notification request events into backend calls. Each of the three request events calls the
 * backend with the stored mobile access token and passes the event's code to exec. On success, it
 * dispatches the matching result event: a new list, the last list, or a badge-read signal.
 */
package com.garrorel.app.components.notifications

import com.garrorel.app.backend.BackendNotifications
import com.garrorel.app.components.notifications.NotificationsEvents.*
import com.garrorel.app.core.BackendComponent
import com.garrorel.app.core.events.EventBus
import com.garrorel.app.utils.AppStorage

class NotificationsComponent(
        private val backend: BackendNotifications,
        private val storage: AppStorage) : BackendComponent() {

    /**
     * Only these three event types are handled; handleEvents ignores any other event.
     */
    init {
        eventManager.listen(RequestNewNotifications::class.java)
        eventManager.listen(RequestLastNotifications::class.java)
        eventManager.listen(MarkAsRead::class.java)
    }

    override fun handleEvents(event: EventBus.Event) = when (event) {
        is RequestNewNotifications -> exec(backend.getNewNotifications(storage.mobileAccessToken), event.code, {
            eventManager.dispatch(ReceiveNewNotifications(it))
        })
        is RequestLastNotifications -> exec(backend.getLastNotifications(storage.mobileAccessToken), event.code, {
            eventManager.dispatch(ReceiveLastNotifications(it))
        })
        is MarkAsRead -> exec(backend.makeNotificationAsRead(storage.mobileAccessToken), event.code, {
            eventManager.dispatch(MarkBadgeAsRead)
        })
        else -> {
        }
    }
}
