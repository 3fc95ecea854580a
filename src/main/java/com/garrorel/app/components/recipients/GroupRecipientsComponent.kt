/*
 * Backend handler for group recipients. It subscribes in init to list, add and delete requests.
 * Each request runs a backend call with the stored mobile access token through exec and passes the
 * event's code. The result callbacks turn responses into result events on the same event manager.
 * For add and delete, the response's errorStatus decides between a success event and an error
 * event.
 */
package com.garrorel.app.components.recipients

import com.garrorel.app.backend.BackendGroupRecipients
import com.garrorel.app.components.main.MainEvents
import com.garrorel.app.components.recipients.add.AddGroupRecipientEvents
import com.garrorel.app.core.BackendComponent
import com.garrorel.app.core.events.EventBus
import com.garrorel.app.utils.AppStorage

class GroupRecipientsComponent(
    val backend: BackendGroupRecipients,
    val storage: AppStorage
) : BackendComponent() {

    init {
        // Listening starts in the constructor, so the component handles requests as soon as it is
        // created.
        eventManager.listen(GroupRecipientsEvents.GroupRecipientsRequest::class.java)
        eventManager.listen(AddGroupRecipientEvents.AddGroupRecipient::class.java)
        eventManager.listen(GroupRecipientsEvents.DeleteGroupRecipient::class.java)
    }

    override fun handleEvents(event: EventBus.Event) {
        when (event) {
            is GroupRecipientsEvents.GroupRecipientsRequest -> {
                exec(
                    backend.getGroupRecipientsList(storage.mobileAccessToken),
                    event.code,
                    {
                        // The received list is forwarded unchanged inside a
                        // GroupRecipientsReceived event.
                        eventManager.dispatch(
                            GroupRecipientsEvents.GroupRecipientsReceived(it)
                        )
                    },
                    {
                        // The second callback dispatches CloseScreenWithMenu instead of a
                        // recipients-specific failure event.
                        eventManager.dispatch(
                            MainEvents.CloseScreenWithMenu()
                        )
                    }
                )
            }
            is AddGroupRecipientEvents.AddGroupRecipient -> {
                exec(
                    backend.addGroupRecipient(
                        storage.mobileAccessToken, event.memberId, event.name, event.lastName
                    ),
                    event.code,
                    {
                        // "N" means success and "Y" means a backend error. Any other errorStatus
                        // value matches neither branch, so no event is dispatched.
                        when (it.errorStatus) {
                            "N" -> {
                                // The success event repeats the member id, name and last name from
                                // the request, not values read from the response.
                                eventManager.dispatch(
                                    AddGroupRecipientEvents.AddGroupRecipientSuccess(
                                        event.memberId, event.name, event.lastName
                                    )
                                )
                            }
                            "Y" -> {
                                eventManager.dispatch(
                                    AddGroupRecipientEvents.AddGroupRecipientBackendError(
                                        it.errorMessage
                                    )
                                )
                            }
                        }
                    },
                    {
                        // The second and fourth callbacks both dispatch the same
                        // AddGroupRecipientFailure; the third position is passed as null.
                        eventManager.dispatch(
                            AddGroupRecipientEvents.AddGroupRecipientFailure()
                        )
                    },
                    null,
                    {
                        eventManager.dispatch(
                            AddGroupRecipientEvents.AddGroupRecipientFailure()
                        )
                    }
                )
            }
            is GroupRecipientsEvents.DeleteGroupRecipient -> {
                // The delete call uses only the member id of the item's recipient; the item and
                // its position come back in the result events.
                exec(
                    backend.deleteGroupRecipient(
                        storage.mobileAccessToken, event.item.groupRecipient.memberId
                    ),
                    event.code,
                    {
                        // Same status rule as for add: "N" dispatches DeleteGroupRecipientSuccess,
                        // "Y" dispatches DeleteGroupRecipientFailure, and other values dispatch
                        // nothing.
                        when (it.errorStatus) {
                            "N" -> {
                                eventManager.dispatch(
                                    GroupRecipientsEvents.DeleteGroupRecipientSuccess(
                                        event.item, event.itemPosition
                                    )
                                )
                            }
                            "Y" -> {
                                eventManager.dispatch(
                                    GroupRecipientsEvents.DeleteGroupRecipientFailure(event.item)
                                )
                            }
                        }
                    },
                    null,
                    {
                        // Here the second callback is null and the third sends the same failure
                        // event as a "Y" response.
                        eventManager.dispatch(
                            GroupRecipientsEvents.DeleteGroupRecipientFailure(event.item)
                        )
                    }
                )
            }
        }
    }

}
