/*
 * Defines the event classes the support feature exchanges over the EventBus. SendMessage and
 * MessageSended each pass a nullable code to the base Event. The other classes are navigation
 * triggers and the load, failure and result events for support contacts. SupportScreen dispatches
 * LoadSupportData and handles SupportDataReceived or ErrorLoadSupportData.
 */
package com.garrorel.app.components.support

import android.content.Context

import com.garrorel.app.core.events.EventBus
import com.garrorel.app.models.data.SupportContacts
import com.garrorel.app.models.data.SupportMessageResponse
import com.garrorel.app.utils.FileUriInfo

class SupportEvents {
    /**
     * Holds everything an outgoing message needs: text, attachments and the user's name, phone,
     * email and chosen communication method.
     */
    class SendMessage(
        val context: Context,
        val messageText: String,
        val attachedFiles: ArrayList<FileUriInfo>,
        val userName: String,
        val userPhone: String,
        val userEmail: String,
        val communicationMethod: String,
        code: Any?
    ) : EventBus.Event(code)

    class MessageSended(
        val response: SupportMessageResponse,
        code: Any?
    ) : EventBus.Event(code)

    class OpenSupportMessage : EventBus.Event()
    class OpenSupportCall : EventBus.Event()
    class OpenInviteScreen : EventBus.Event()
    class OpenSupport : EventBus.Event()

    class LoadSupportData : EventBus.Event()
    class ErrorLoadSupportData : EventBus.Event()
    class SupportDataReceived(val supportContacts: SupportContacts) : EventBus.Event()

}
