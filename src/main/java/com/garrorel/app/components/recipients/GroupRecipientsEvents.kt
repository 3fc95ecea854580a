package com.garrorel.app.components.recipients

import com.garrorel.app.core.events.EventBus
import com.garrorel.app.models.data.recipients.GroupRecipient

/**
 * Events exchanged over EventBus between the group recipients screen and its controller. Delete
 * events carry the adapter item and its row position, so the screen can update that same row when
 * the reply arrives.
 */
class GroupRecipientsEvents {

    class OpenGroupRecipientsScreen: EventBus.Event()
    class GroupRecipientsRequest: EventBus.Event()
    class GroupRecipientsReceived(val list: List<GroupRecipient>): EventBus.Event()
    class GroupRecipientsFailure: EventBus.Event()

    /**
     * itemPosition is the adapter position captured when the delete was confirmed. The success
     * reply echoes it back; the screen removes the row by its item.
     */
    class DeleteGroupRecipient(val item: GroupRecipientItem, val itemPosition: Int): EventBus.Event()
    class DeleteGroupRecipientSuccess(val item: GroupRecipientItem, val itemPosition: Int): EventBus.Event()
    class DeleteGroupRecipientFailure(val item: GroupRecipientItem): EventBus.Event()

    /**
     * Sent from the screen's onDestroyView, before the view is torn down.
     */
    class StopGroupRecipientsController: EventBus.Event()

}
