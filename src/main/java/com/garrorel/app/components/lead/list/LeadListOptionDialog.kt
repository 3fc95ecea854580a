/*
 * Bottom sheet that offers two ways to add a lead, plus a cancel button. The host sets
 * onNewClicked and onFromContactsClicked before the user taps a button. Each button runs its
 * callback if one is set, and then dismisses the sheet. Only the add-new button also sends a
 * metrics event.
 */
package com.garrorel.app.components.lead.list

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.garrorel.app.CoralApp
import com.garrorel.app.R
import com.garrorel.app.YandexMetrics
import com.garrorel.app.core.BaseBottomSheetDialog

class LeadListOptionDialog : BaseBottomSheetDialog() {
	/**
	 * If a callback is left null, its button only closes the sheet.
	 */
	var onNewClicked: (() -> Unit)? = null
	var onFromContactsClicked: (() -> Unit)? = null
	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?,
	): View {
		return inflater.inflate(
			R.layout.dialog_user_actions_new_lead,
			container,
			false
		)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		requireView().findViewById<Button>(R.id.addNew)
			.setOnClickListener(object : View.OnClickListener {
				override fun onClick(view: View?) {
					// The event is sent before the callback runs, and storage is read with a safe
					// call.
					YandexMetrics.backofficeLeadsAdd(CoralApp.instance.storage?.deviceImei)
					onNewClicked?.invoke()
					// Dismissing after the callback means the callback runs while the dialog is
					// still attached.
					this@LeadListOptionDialog.dismiss()
				}
			})
		requireView().findViewById<Button>(R.id.addNewFromContacts)
			.setOnClickListener(object : View.OnClickListener {
				override fun onClick(view: View?) {
					onFromContactsClicked?.invoke()
					this@LeadListOptionDialog.dismiss()
				}
			})
		requireView().findViewById<Button>(R.id.btnCancelDialog)
			.setOnClickListener(object : View.OnClickListener {
				override fun onClick(view: View?) {
					this@LeadListOptionDialog.dismiss()
				}
			})
	}
}
