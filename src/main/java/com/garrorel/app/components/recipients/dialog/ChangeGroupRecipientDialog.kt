/*
 * Bottom sheet offering actions on a group recipient: make it active, delete it, or cancel. The
 * caller must set the callbacks and isUserItem before the view is created, since onViewCreated
 * reads them only once. Each action button runs its callback, if one is set, and then dismisses
 * the sheet.
 */
package com.garrorel.app.components.recipients.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.garrorel.app.R
import com.garrorel.app.core.BaseBottomSheetDialog
import com.garrorel.app.extentions.toggleVisibilityWithGone

class ChangeGroupRecipientDialog : BaseBottomSheetDialog() {

    var onCheckClick: (() -> Unit)? = null
    var onDeleteClick: (() -> Unit)? = null
    var isUserItem = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.dialog_group_recipient_change, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Button>(R.id.btnMakeActive).setOnClickListener {
            onCheckClick?.invoke()
            dismissAllowingStateLoss()
        }

        view.findViewById<Button>(R.id.btnDeleteRecipient).apply {
            // The delete button is gone when isUserItem is true and visible otherwise, so only
            // that kind of item can be deleted here.
            toggleVisibilityWithGone(!isUserItem)
            setOnClickListener {
                onDeleteClick?.invoke()
                dismissAllowingStateLoss()
            }
        }

        view.findViewById<Button>(R.id.btnCancel).setOnClickListener { dismissAllowingStateLoss() }
    }
}
