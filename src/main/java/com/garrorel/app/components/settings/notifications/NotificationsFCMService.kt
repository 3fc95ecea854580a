/*
 * Turns incoming Firebase Cloud Messaging messages into system notifications and forwards token
 * refreshes. onNewToken dispatches the token as a NotificationsSettingsEvents.OnNewTokenTriggered
 * event through an EventManager whose delegate is handleEvents. onMessageReceived reads string
 * fields from the data map and picks a branch by the event value. It then passes the title, body,
 * event and an id or target to Notifications.sendNotification, which builds the launch intent and
 * posts the notification.
 */
package com.garrorel.app.components.settings.notifications

import android.util.Log
import com.garrorel.app.core.events.EventBus
import com.garrorel.app.core.events.EventManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class NotificationsFCMService: FirebaseMessagingService() {

    // region Variables
    private val eventManager by lazy {
        // Created on first access rather than when the service is constructed.
        EventManager(
                eventsHandlerDelegate = ::handleEvents
        )
    }
    // endregion

    // region Initialization
    override fun onNewToken(token: String) {
        // listen to token changes
        eventManager.dispatch(
                NotificationsSettingsEvents.OnNewTokenTriggered(token)
        )
    }

    override fun onDeletedMessages() {
        super.onDeletedMessages()
    }

    override fun onMessageSent(msgId: String) {
        super.onMessageSent(msgId)
    }

    override fun onSendError(msgId: String, exception: Exception) {
        super.onSendError(msgId, exception)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        val data = remoteMessage.data

        // read message fields from the data payload, falling back to the notification payload
        val title = data["title"] ?: remoteMessage.notification?.title ?: ""
        // If neither the data payload nor the notification payload has a title or body, an empty
        // string is used.
        val bodyMessage = data["body"] ?: remoteMessage.notification?.body ?: ""
        val event = data["event"] ?: ""
        // A missing type becomes 0; a value that is not a decimal integer makes toInt throw
        // NumberFormatException.
        val type = data["type"]?.toInt() ?: 0
        val target = data["target"] ?: ""
        val id = data["id"] ?: ""

        Log.i("NotificationsFCMService", "\nid: $id\nevent: $event\nbody: $bodyMessage\ntitle: $title\ntarget: $target")

        // notification basket event ///////////
        if ( event == "basket" && id != null ) {
            Log.i("basket", "\ntitle: $title\nbody: $bodyMessage\nevent: $event\nid: $id")
            // This five-argument call leaves type at -1, so sendNotification attaches no
            // Notification model to the intent.
            Notifications.sendNotification(this, title, bodyMessage, event, id)
            return
        }
        // notification promo event ///////////
        else if ( event == "promo" && id != null ) {
            Log.i("promo", "\ntitle: $title\nbody: $bodyMessage\nevent: $event\nid: $id")
            Notifications.sendNotification(this, title, bodyMessage, event, id)
            return
        }
        // notification order event ///////////
        else if ( event == "order" && id != null ) {
            Log.i("order", "\ntitle: $title\nbody: $bodyMessage\nevent: $event\nid: $id")
            Notifications.sendNotification(this, title, bodyMessage, event, id)
            return
        }
        // notification url opening event ///////////
        else if ( event == "web" && target != null ) {
            Log.i("web", "\ntitle: $title\nbody: $bodyMessage\nevent: $event\ntarget: $target")
            // For web events the target, not the id, is sent as the event id; e.g. event "web"
            // with target "t1" opens MainActivity with notificationEventId "t1".
            Notifications.sendNotification(this, title, bodyMessage, event, target)
            return
        }
        // notification product event ///////////
        else if ( event == "product" && id.isNotEmpty() ) {
            // Product and section events need a non-empty id; with an empty id they fall through
            // to the generic branch below.
            Log.i("product", "\ntitle: $title\nbody: $bodyMessage\nevent: $event\ntarget: $target")
            Notifications.sendNotification(this, title, bodyMessage, event, id)
            return
        }
        // notification section event ///////////
        else if ( event == "section" && id.isNotEmpty() ) {
            Log.i("section", "\ntitle: $title\nbody: $bodyMessage\nevent: $event\ntarget: $target")
            Notifications.sendNotification(this, title, bodyMessage, event, id)
            return
        }else {
            // Here the notification payload's title and body override the data values, so data
            // title "A" with notification title "B" displays "B".
            val notification = remoteMessage.notification
            if ( notification != null ) {
                val notifTitle = notification.title ?: ""
                val notifBody = notification.body ?: ""
                // Only the generic calls pass type, so with the default 0 the intent carries a
                // Notification model built from the title, body and type.
                Notifications.sendNotification(this, notifTitle, notifBody, event, target, type)
                return
            }
            // Reached when there is no notification payload; target is passed as the event id even
            // if it is empty.
            Notifications.sendNotification(this, title, bodyMessage, event, target, type)
        }
    }
    // endregion

    // region Event Handling
    private fun handleEvents(event: EventBus.Event) {
        // no events are handled by this service
    }
    // endregion
}
