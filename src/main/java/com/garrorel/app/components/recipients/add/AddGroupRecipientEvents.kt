/*
 * Event types for adding a group recipient: the screen is opened with the current recipient list,
 * dispatches an add request carrying member ID and names, and receives a success, backend error or
 * failure result.
 */
package com.garrorel.app.components.recipients.add

import com.garrorel.app.core.events.EventBus
import com.garrorel.app.models.data.recipients.GroupRecipient

class AddGroupRecipientEvents {

    class OpenAddGroupRecipientScreen(val recipientsList: List<GroupRecipient>) : EventBus.Event()
    class AddGroupRecipient(val memberId: String, val name: String, val lastName: String) : EventBus.Event()
    class AddGroupRecipientSuccess(val memberId: String, val name: String, val lastName: String) : EventBus.Event()
    class AddGroupRecipientBackendError(val errorMessage: String?) : EventBus.Event()
    class AddGroupRecipientFailure : EventBus.Event()

}
