/*
 * Bottom sheet offering edit, delete and cancel actions for a note. Each button invokes its
 * matching optional callback, if the caller has set one, and then dismisses the sheet. The
 * callback therefore runs before the dismissal, and a button with no callback still closes the
 * sheet.
 */
package com.garrorel.app.common

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.garrorel.app.R
import com.garrorel.app.core.BaseBottomSheetDialog
import kotlinx.android.synthetic.main.dialog_user_actions_note.*

class NoteActionDialog: BaseBottomSheetDialog() {
  var onEditClick: (() -> Unit)? = null
  var onDeleteClick: (() -> Unit)? = null
  var onCanceled: (() -> Unit)? = null

  override fun onCreateView(
      inflater: LayoutInflater,
      container: ViewGroup?,
      savedInstanceState: Bundle?,
  ): View? = inflater.inflate(R.layout.dialog_user_actions_note, container, false)

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    edit.setOnClickListener {
      onEditClick?.invoke()
      dismissAllowingStateLoss()
    }
    delete.setOnClickListener {
      onDeleteClick?.invoke()
      dismissAllowingStateLoss()
    }
    btnCancelDialog.setOnClickListener {
      onCanceled?.invoke()
      dismissAllowingStateLoss()
    }
  }

}
