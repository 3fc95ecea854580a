/*
 * Runs the group recipients flow with two screens, a list and an add form, selected by private
 * tags. run() subscribes to the open-add and stop events and then opens the list screen. Opening
 * the add screen first saves the recipients list carried by the event, which createScreen then
 * gives to the new add screen. The stop event ends this controller through stop().
 */
package com.garrorel.app.components.recipients

import com.garrorel.app.components.recipients.add.AddGroupRecipientEvents
import com.garrorel.app.components.recipients.add.AddGroupRecipientScreen
import com.garrorel.app.core.BaseController
import com.garrorel.app.core.BaseScreen
import com.garrorel.app.core.events.EventBus
import com.garrorel.app.models.data.recipients.GroupRecipient

class GroupRecipientsController(
    val userName: String,
    val userLastName: String
) : BaseController() {

    companion object {
        private const val GROUP_RECIPIENTS_SCREEN = "GROUP_RECIPIENTS_SCREEN"
        private const val ADD_GROUP_RECIPIENTS_SCREEN = "ADD_GROUP_RECIPIENTS_SCREEN"
    }

    /**
     * Holds the list from the latest OpenAddGroupRecipientScreen event; it stays empty until that
     * event arrives.
     */
    private var recipientsList: List<GroupRecipient> = emptyList()

    override fun run() {
        eventManager.listen(AddGroupRecipientEvents.OpenAddGroupRecipientScreen::class.java)
        eventManager.listen(GroupRecipientsEvents.StopGroupRecipientsController::class.java)

        openScreen(GROUP_RECIPIENTS_SCREEN)
    }

    override fun handleEvents(event: EventBus.Event) {
        when (event) {
            is AddGroupRecipientEvents.OpenAddGroupRecipientScreen -> {
                // Stored before openScreen, because createScreen reads this field when it builds
                // the add screen.
                recipientsList = event.recipientsList

                openScreen(ADD_GROUP_RECIPIENTS_SCREEN)
            }
            is GroupRecipientsEvents.StopGroupRecipientsController -> {
                stop()
            }
        }
    }

    override fun createScreen(screenTag: String): BaseScreen {
        return when (screenTag) {
            GROUP_RECIPIENTS_SCREEN -> {
                GroupRecipientsScreen().apply {
                    // The qualified this is required because the screen's own properties have the
                    // same names, so plain names inside apply would refer to the screen.
                    this.userName = this@GroupRecipientsController.userName
                    this.userLastName = this@GroupRecipientsController.userLastName
                }
            }
            ADD_GROUP_RECIPIENTS_SCREEN -> {
                AddGroupRecipientScreen().apply {
                    this.groupRecipientsList = this@GroupRecipientsController.recipientsList
                }
            }
            else -> super.createScreen(screenTag)
        }
    }

}
