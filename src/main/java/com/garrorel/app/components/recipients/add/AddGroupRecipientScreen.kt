/*
 * A closable screen that collects a club number, name and last name for a new group recipient and
 * dispatches an add request. Blank fields block the request, and a member ID already in
 * groupRecipientsList is rejected locally with a toast. Otherwise the three inputs are disabled,
 * the keyboard is hidden and a progress bar is shown until a result event arrives. Success closes
 * the screen through the main events. A backend error or failure hides the bar and re-enables the
 * inputs.
 */
package com.garrorel.app.components.recipients.add

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast
import com.garrorel.app.R
import com.garrorel.app.components.main.MainEvents
import com.garrorel.app.core.BaseScreen
import com.garrorel.app.core.events.EventBus
import com.garrorel.app.extentions.formatName
import com.garrorel.app.extentions.gone
import com.garrorel.app.extentions.hideKeyboard
import com.garrorel.app.extentions.showSoftKeyboard
import com.garrorel.app.extentions.visible
import com.garrorel.app.models.data.recipients.GroupRecipient

class AddGroupRecipientScreen : BaseScreen() {

    /**
     * Recipients already in the group, used only for the local duplicate check; while it stays
     * empty, that check never matches.
     */
    var groupRecipientsList: List<GroupRecipient> = emptyList()

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.screen_add_group_recipient, parent, false);
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setClosable(true)

        // The three result events that handleEvents reacts to after an add request has been
        // dispatched.
        eventManager.listen(AddGroupRecipientEvents.AddGroupRecipientSuccess::class.java)
        eventManager.listen(AddGroupRecipientEvents.AddGroupRecipientBackendError::class.java)
        eventManager.listen(AddGroupRecipientEvents.AddGroupRecipientFailure::class.java)


        view.findViewById<ImageView>(R.id.back).setOnClickListener {
            closeSelf()
        }

        view.findViewById<Button>(R.id.btnAddRecipient).setOnClickListener {
            addGroupRecipient()
        }
    }

    override fun handleEvents(event: EventBus.Event) {
        when (event) {
            is AddGroupRecipientEvents.AddGroupRecipientSuccess -> {
                val addingGroupRecipientProgressBar = requireView().findViewById<ProgressBar>(R.id.addRecipientProgressBar)
                addingGroupRecipientProgressBar.gone()
                // The inputs stay disabled here because the screen is being closed.
                eventManager.dispatch(MainEvents.CloseScreenWithMenu())
            }
            is AddGroupRecipientEvents.AddGroupRecipientBackendError -> {
                val addingGroupRecipientProgressBar = requireView().findViewById<ProgressBar>(R.id.addRecipientProgressBar)
                addingGroupRecipientProgressBar.gone()
                unblockEditTexts()
                // A null backend message falls back to the same generic alert text used for a
                // conflicting member ID.
                Toast.makeText(requireContext(), event.errorMessage ?: resources.getString(R.string.add_new_recipient_alert_text), Toast.LENGTH_SHORT).show()
            }
            is AddGroupRecipientEvents.AddGroupRecipientFailure -> {
                val addingGroupRecipientProgressBar = requireView().findViewById<ProgressBar>(R.id.addRecipientProgressBar)
                addingGroupRecipientProgressBar.gone()
                // Failure shows no message; it only restores the inputs so the user can retry.
                unblockEditTexts()
            }
        }
    }

    private fun addGroupRecipient() {
        // Whitespace-only input counts as empty, so no field is left empty after the trim below.
        // The first empty field, in the order club number, name, last name, gets focus.
        if (requireView().findViewById<EditText>(R.id.etRecipientClubNumber).text.isBlank()) {
            focusToEdit(requireView().findViewById(R.id.etRecipientClubNumber))
            return
        }
        if (requireView().findViewById<EditText>(R.id.etRecipientName).text.isBlank()) {
            focusToEdit(requireView().findViewById(R.id.etRecipientName))
            return
        }
        if (requireView().findViewById<EditText>(R.id.etRecipientLastName).text.isBlank()) {
            focusToEdit(requireView().findViewById(R.id.etRecipientLastName))
            return
        }

        // Disabling the inputs keeps the values fixed while the request is pending;
        // unblockEditTexts re-enables them on a duplicate, backend error or failure.
        block(requireView().findViewById(R.id.etRecipientName))
        block(requireView().findViewById(R.id.etRecipientLastName))
        block(requireView().findViewById(R.id.etRecipientClubNumber))
        hideKeyboard()

        // Names are trimmed and then passed through formatName, while the member ID is only
        // trimmed, so "  123 " is compared and sent as "123".
        val recipientToAdd = GroupRecipient(
            name = requireView().findViewById<EditText>(R.id.etRecipientName).text.toString().trim().formatName(),
            lastName = requireView().findViewById<EditText>(R.id.etRecipientLastName).text.toString().trim().formatName(),
            memberId = requireView().findViewById<EditText>(R.id.etRecipientClubNumber).text.toString().trim(),
        )

        // Member ID already in the list: report an exact duplicate or a generic error
        if (groupRecipientsList.firstOrNull { recipient -> recipient.memberId == recipientToAdd.memberId } != null) {
            // The member ID must match exactly, but names match ignoring case. Existing
            // 123/Anna/Smith against new 123/anna/SMITH gives the already-exists text, while
            // 123/Anna/Jones gives the generic alert text.
            val errorMessage: String =

                if (groupRecipientsList.firstOrNull { recipient -> recipient.memberId == recipientToAdd.memberId && recipient.name.equals(recipientToAdd.name, true) && recipient.lastName.equals(recipientToAdd.lastName, true) } != null) {
                    resources.getString(R.string.add_new_recipient_already_exists)
                } else {
                    resources.getString(R.string.add_new_recipient_alert_text)
                }

            // The progress bar has not been shown yet, so only the inputs need restoring before
            // the toast.
            unblockEditTexts()
            Toast.makeText(requireContext(), errorMessage, Toast.LENGTH_SHORT).show()
            return
        }

        eventManager.dispatch(AddGroupRecipientEvents.AddGroupRecipient(recipientToAdd.memberId, recipientToAdd.name, recipientToAdd.lastName))
        val addingGroupRecipientProgressBar = requireView().findViewById<ProgressBar>(R.id.addRecipientProgressBar)
        // The bar stays visible until one of the three result events hides it.
        addingGroupRecipientProgressBar.visible()
    }

    private fun focusToEdit(editText: EditText) {
        // Focus plus the soft keyboard lets the user type straight into the first empty field.
        editText.requestFocus()
        editText.showSoftKeyboard()
    }

    private fun block(editText: EditText) {
        // Focus is cleared before disabling, so a disabled field is not left focused.
        editText.clearFocus()
        editText.isEnabled = false
    }

    private fun unblockEditTexts() {
        // Focus is not restored here and the keyboard stays hidden until the user taps a field.
        requireView().findViewById<EditText>(R.id.etRecipientName).isEnabled = true
        requireView().findViewById<EditText>(R.id.etRecipientLastName).isEnabled = true
        requireView().findViewById<EditText>(R.id.etRecipientClubNumber).isEnabled = true
    }

    override fun onDestroyView() {
        // The keyboard may still be open from focusToEdit when the screen closes, so it is hidden
        // before the view is torn down.
        hideKeyboard()
        super.onDestroyView()
    }

}
