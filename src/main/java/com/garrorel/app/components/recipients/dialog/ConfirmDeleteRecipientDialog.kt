/*
 * Bottom sheet asking the user to confirm deleting a recipient. recipientName and onDeleteCLick
 * must be set before the view is created, because the title is formatted from the name only once
 * in onViewCreated. The delete button runs the callback, if set, and then dismisses; cancel only
 * dismisses.
 */
package com.garrorel.app.components.recipients.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.garrorel.app.R
import com.garrorel.app.core.BaseBottomSheetDialog

class ConfirmDeleteRecipientDialog : BaseBottomSheetDialog() {

    var onDeleteCLick: (() -> Unit)? = null
    var recipientName = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.dialog_delete_recipient_confirm, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.title).text =
            resources.getString(R.string.dialog_delete_confirm_title, recipientName)

        view.findViewById<Button>(R.id.btnDeleteGroupRecipient).setOnClickListener {
            onDeleteCLick?.invoke()
            // Allowing state loss avoids an exception if the click arrives after the host has
            // saved its state.
            dismissAllowingStateLoss()
        }

        view.findViewById<Button>(R.id.btnCancelDialog).setOnClickListener {
            dismissAllowingStateLoss()
        }
    }
}
