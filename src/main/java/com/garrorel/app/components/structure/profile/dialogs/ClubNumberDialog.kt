/*
 * Shows a bottom sheet whose title is clubNumber, with two buttons. Cancel only dismisses; copy
 * hands clubNumber to onCopyClick and then dismisses. The title is set once in onViewCreated, so
 * clubNumber must be assigned before the view is created, while the copy button reads it again at
 * click time.
 */
package com.garrorel.app.components.structure.profile.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import com.garrorel.app.R
import com.garrorel.app.core.BaseBottomSheetDialog

class ClubNumberDialog : BaseBottomSheetDialog() {
    var clubNumber: String = ""
    /**
     * If left null, the copy button only dismisses the sheet.
     */
    var onCopyClick: ((number: String) -> Unit)? = null
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_club_number, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.title).text = clubNumber
        requireView().findViewById<Button>(R.id.btnCancelDialog).setOnClickListener { dismissAllowingStateLoss() }
        requireView().findViewById<Button>(R.id.copyToClipboard).setOnClickListener {
            onCopyClick?.invoke(clubNumber)
            dismissAllowingStateLoss()
        }

    }
}
