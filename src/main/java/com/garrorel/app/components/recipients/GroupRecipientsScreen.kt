/*
 * Shows the group's recipients and keeps them in step with a controller it talks to only through
 * the event bus. Setup registers listeners, asks for the list and starts a progress bar.
 * handleEvents then rebuilds the rows when the list arrives, appends a row when one is added, and
 * removes or restores a row when a delete succeeds or fails. The selected recipient's memberId is
 * stored in AppStorage, and checkItem leaves the chosen row checked and all others cleared.
 * Tearing down the view dispatches a stop event to the controller.
 */
package com.garrorel.app.components.recipients

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garrorel.app.R
import com.garrorel.app.YandexMetrics
import com.garrorel.app.components.loader.LoaderEvents
import com.garrorel.app.components.recipients.GroupRecipientsEvents.DeleteGroupRecipient
import com.garrorel.app.components.recipients.GroupRecipientsEvents.DeleteGroupRecipientFailure
import com.garrorel.app.components.recipients.GroupRecipientsEvents.DeleteGroupRecipientSuccess
import com.garrorel.app.components.recipients.GroupRecipientsEvents.GroupRecipientsReceived
import com.garrorel.app.components.recipients.GroupRecipientsEvents.GroupRecipientsRequest
import com.garrorel.app.components.recipients.GroupRecipientsEvents.StopGroupRecipientsController
import com.garrorel.app.components.recipients.add.AddGroupRecipientEvents
import com.garrorel.app.components.recipients.add.AddGroupRecipientEvents.AddGroupRecipientSuccess
import com.garrorel.app.components.recipients.dialog.ChangeGroupRecipientDialog
import com.garrorel.app.components.recipients.dialog.ConfirmDeleteRecipientDialog
import com.garrorel.app.core.BaseScreen
import com.garrorel.app.core.CoreEvents
import com.garrorel.app.core.events.EventBus
import com.garrorel.app.models.data.recipients.GroupRecipient
import com.garrorel.app.utils.AppStorage
import eu.davidea.flexibleadapter.FlexibleAdapter

class GroupRecipientsScreen: BaseScreen(), FlexibleAdapter.OnItemClickListener {

    var userName: String = ""
    var userLastName: String = ""

    /**
     * Mirrors the recipients on screen and is passed to the add screen. The received, add and
     * delete-success handlers keep it in sync.
     */
    private val groupRecipientsList: MutableList<GroupRecipient> = mutableListOf()

    /**
     * Lazy because requireContext throws until the fragment is attached, so it cannot run while
     * the screen is being constructed.
     */
    private val storage: AppStorage by lazy { AppStorage(requireContext().getSharedPreferences("Base", Context.MODE_PRIVATE)) }
    /**
     * Starts empty with this screen as the click listener, and rows arrive with
     * GroupRecipientsReceived.
     */
    private val groupRecipientsAdapter = FlexibleAdapter<GroupRecipientItem>(emptyList(), this)

    /**
     * Both dialogs are built once and reused, and their callbacks are reassigned before every
     * show.
     */
    private val dialogChangeGroupRecipient by lazy { ChangeGroupRecipientDialog() }
    private val confirmDeleteRecipientDialog by lazy { ConfirmDeleteRecipientDialog() }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.screen_group_recipient, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setClosable(true)

        // Listeners are registered before the request below is dispatched, so the reply has a
        // handler.
        eventManager.listen(GroupRecipientsReceived::class.java)
        eventManager.listen(AddGroupRecipientSuccess::class.java)
        eventManager.listen(DeleteGroupRecipientSuccess::class.java)
        eventManager.listen(DeleteGroupRecipientFailure::class.java)
        eventManager.dispatch(GroupRecipientsRequest())
        eventManager.dispatch(LoaderEvents.StartNotFreezingProgressBar())

        requireView().findViewById<ImageView>(R.id.back).setOnClickListener { closeSelf() }
        requireView().findViewById<RecyclerView>(R.id.recyclerGroupRecipients).let {
            it.layoutManager = LinearLayoutManager(requireContext())
            it.adapter = groupRecipientsAdapter
        }
        requireView().findViewById<ConstraintLayout>(R.id.addRecipientContainer).setOnClickListener {
            // Hands over the live list object, not a copy made here.
            eventManager.dispatch(AddGroupRecipientEvents.OpenAddGroupRecipientScreen(groupRecipientsList))
        }
        YandexMetrics.groupbySettingsScreen(storage.deviceImei)
    }

    override fun handleEvents(event: EventBus.Event) {
        when (event) {
            is GroupRecipientsReceived -> {
                // The field is a val whose reference was handed to the add screen, so it is
                // cleared and refilled in place rather than replaced.
                groupRecipientsList.removeAll { true }
                groupRecipientsList.addAll(event.list)

                groupRecipientsAdapter.apply {
                    // Drops rows from the front until the adapter is empty, so the list received
                    // is the only content.
                    while (itemCount > 0) { removeItem(0) }

                    eventManager.dispatch(LoaderEvents.StopNotFreezingProgressBar)
                    // Reset the selection when the stored recipient is no longer in the list
                    if (event.list.find { it.memberId == storage.currentGroupRecipientMemberId } == null) {
                        // Example: if the stored id is 7 and the list holds ids 3 and 5, the
                        // stored id becomes storage.cc and the loop below checks the row with that
                        // id, if there is one.
                        storage.currentGroupRecipientMemberId = storage.cc
                    }
                    // Each row whose memberId equals the stored selection starts checked.
                    for (recipient in event.list) {
                        val item = GroupRecipientItem(recipient)
                        if (recipient.memberId == storage.currentGroupRecipientMemberId) {
                            item.isChecked = true
                        }
                        addItem(item)
                    }
                }
            }
            is AddGroupRecipientSuccess -> {
                // The new recipient goes into both the backing list and the adapter. updateDataSet
                // on the current items then redraws them.
                val recipient = GroupRecipient(event.name, event.lastName, event.memberId)
                groupRecipientsList.add(recipient)
                groupRecipientsAdapter.run {
                    addItem(GroupRecipientItem(recipient))
                    updateDataSet(currentItems)
                }
                YandexMetrics.groupbySettingsAdd(storage.deviceImei)
                Toast.makeText(requireContext(), resources.getString(R.string.add_new_recipient_success_toast), Toast.LENGTH_SHORT).show()
            }
            is DeleteGroupRecipientSuccess -> {
                // The row is found by its item, as rows may have moved since the delete was
                // confirmed.
                groupRecipientsList.remove(event.item.groupRecipient)
                // Clears the spinner flag that was set when the delete was confirmed.
                event.item.isProgress = false
                groupRecipientsAdapter.run {
                    removeItem(getGlobalPositionOf(event.item))
                    // If the deleted row was the selected one and rows remain, the selection moves
                    // to the row whose memberId is storage.cc, or else to the first row. checkItem
                    // then saves it. Otherwise the rows are only redrawn.
                    if (event.item.isChecked && groupRecipientsAdapter.currentItems.size >= 1) {
                        val item = groupRecipientsAdapter.currentItems.find { it.groupRecipient.memberId == storage.cc } ?: groupRecipientsAdapter.currentItems.first()
                        checkItem(item)
                    } else {
                        groupRecipientsAdapter.updateDataSet(groupRecipientsAdapter.currentItems)
                    }
                }
            }
            is DeleteGroupRecipientFailure -> {
                // The row stays in place and its spinner is cleared and redrawn before the alert
                // is shown.
                event.item.isProgress = false
                groupRecipientsAdapter.updateDataSet(groupRecipientsAdapter.currentItems)
                eventManager.dispatch(CoreEvents.ShowAlert(
                    resources.getString(R.string.recipient_alert_title),
                    resources.getString(R.string.delete_recipient_alert_text),
                    resources.getString(R.string.btn_ok)
                ))
            }
        }
    }

    override fun onItemClick(view: View?, position: Int): Boolean {
        // Each click opens the change dialog for the row at that position.
        showDialog(position)
        return true
    }

    private fun showDialog(itemPosition: Int) {
        // getItem may give null for this position. In that case isUserItem is false, checkItem
        // returns at once and delete does nothing.
        val item = groupRecipientsAdapter.getItem(itemPosition)
        dialogChangeGroupRecipient.run {
            // True only when the clicked row's memberId equals storage.cc.
            isUserItem = item != null && item.groupRecipient.memberId == storage.cc
            onCheckClick = {
                YandexMetrics.groupbySettingsSelect(storage.deviceImei, true)
                checkItem(item)
            }
            onDeleteClick = onDeleteClick@{
                item ?: return@onDeleteClick
                showConfirmDeleteDialog(item, itemPosition)
            }
        }
        dialogChangeGroupRecipient.show(childFragmentManager, ChangeGroupRecipientDialog::class.simpleName)
    }

    private fun showConfirmDeleteDialog(item: GroupRecipientItem, position: Int) {
        confirmDeleteRecipientDialog.run {
            recipientName = item.groupRecipientFullName
            // The row is marked as in progress and redrawn before the request is sent, so its
            // spinner shows while the delete is pending. The position captured here is echoed back
            // by the success reply.
            onDeleteCLick = {
                item.isProgress = true
                YandexMetrics.groupbySettingsDelete(storage.deviceImei)
                groupRecipientsAdapter.updateDataSet(groupRecipientsAdapter.currentItems)
                eventManager.dispatch(DeleteGroupRecipient(item, position))
            }
        }
        confirmDeleteRecipientDialog.show(childFragmentManager, ConfirmDeleteRecipientDialog::class.simpleName)
    }

    /**
     * A null item is ignored. Otherwise every row is unchecked, this one is checked, the rows are
     * redrawn and its memberId is saved as the stored selection.
     */
    private fun checkItem(item: GroupRecipientItem?) {
        item ?: return
        groupRecipientsAdapter.currentItems.forEach { it.isChecked = false }
        item.isChecked = true
        groupRecipientsAdapter.updateDataSet(groupRecipientsAdapter.currentItems)
        storage.currentGroupRecipientMemberId = item.groupRecipient.memberId
    }

    override fun onDestroyView() {
        // Tells the controller to stop before the base class tears down the view.
        eventManager.dispatch(StopGroupRecipientsController())
        super.onDestroyView()
    }
}
