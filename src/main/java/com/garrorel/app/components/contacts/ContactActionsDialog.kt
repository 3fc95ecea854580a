/*
 * Bottom sheet that shows one contact entry and offers open, copy and cancel actions. The owner
 * assigns contactEntry and the two callbacks before showing it. onViewCreated then fills the
 * title, hides the open button for OTHER entries, and wires each button to run its callback, if
 * one is set, and then dismiss the sheet.
 */
package com.garrorel.app.components.contacts

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.garrorel.app.R
import com.garrorel.app.core.BaseBottomSheetDialog
import com.garrorel.app.extentions.gone
import com.garrorel.app.extentions.toPhone
import com.garrorel.app.models.data.ContactEntry
import com.garrorel.app.models.enums.ContactType

class ContactActionsDialog : BaseBottomSheetDialog() {
    var onCopy: (() -> Unit)? = null
    var onOpen: (() -> Unit)? = null
    /**
     * Must be assigned before the sheet is shown, since onViewCreated reads it to build the title
     * and pick the buttons.
     */
    lateinit var contactEntry: ContactEntry

    override
    fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.dialog_user_actions_contact, container, false)
    }

    override
    fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A sheet rebuilt by the system has neither its contact nor its callbacks, so it closes.
        if (!::contactEntry.isInitialized) {
            dismissAllowingStateLoss()
            return
        }

        // Phone numbers go through toPhone(); any other type is shown as its provider text, a
        // space, then the raw value.
        requireView().findViewById<TextView>(R.id.title).text = when (contactEntry.type) {
            ContactType.PHONE -> contactEntry.value.toPhone()
            else -> "${contactEntry.type.provider} ${contactEntry.value}"
        }

        if (contactEntry.type == ContactType.OTHER) {
            requireView().findViewById<Button>(R.id.openApp).gone()
        } else {
            requireView().findViewById<Button>(R.id.openApp).setOnClickListener {
                onOpen?.invoke()
                dismissAllowingStateLoss()
            }
        }

        // A null callback still dismisses, so the button then only closes the sheet.
        requireView().findViewById<Button>(R.id.copyToClipboard).setOnClickListener {
            onCopy?.invoke()
            dismissAllowingStateLoss()
        }
        requireView().findViewById<Button>(R.id.btnCancelDialog).setOnClickListener {
            dismissAllowingStateLoss()
        }
    }
}
