/*
 * Bottom sheet that offers three lead actions, with labels that depend on the lead's status, and
 * reports taps to a listener. The factory instance() sets the status and the callback.
 * onViewCreated relabels the buttons and then wires each one so that a tap calls the matching
 * listener method with the status and closes the sheet. The cancel button only closes it.
 */
package com.garrorel.app.components.lead.info

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import com.garrorel.app.R
import com.garrorel.app.core.BaseBottomSheetDialog
import com.garrorel.app.extentions.gone
import com.garrorel.app.models.enums.LeadStatus

class LeadInfoOptionDialog: BaseBottomSheetDialog() {

	/**
	 * The three methods match buttons action1, action2 and action3. Their meaning depends on the
	 * status passed back: for NEW the first is the in-work action, while for ARCHIVED it is the
	 * restore action.
	 */
	interface UserActionDialogFragmentListener {
		fun onFirstActionClicked(leadStatus: LeadStatus)
		fun onSecondActionClicked(leadStatus: LeadStatus)
		fun onThirdActionClicked(leadStatus: LeadStatus)
	}

	private var listener: UserActionDialogFragmentListener? = null
	private var leadStatus: LeadStatus? = null

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? {
		return inflater.inflate(R.layout.dialog_user_actions_lead, container, false)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		// Both fields are set only by instance(). Without a status, the sheet dismisses itself
		// instead of showing unlabeled buttons.
		if(leadStatus == null) dismissAllowingStateLoss() else when(leadStatus) {
			LeadStatus.NEW -> {
				requireView().findViewById<Button>(R.id.action1).text =
					getString(R.string.lead_status_in_work)
				requireView().findViewById<Button>(R.id.action2).text = getString(R.string.btn_edit)
				requireView().findViewById<Button>(R.id.action3).text =
					getString(R.string.btn_to_archive)
			}

			LeadStatus.IN_WORK -> {
				requireView().findViewById<Button>(R.id.action1).text =
					getString(R.string.lead_status_pause)
				requireView().findViewById<Button>(R.id.action2).text = getString(R.string.btn_edit)
				requireView().findViewById<Button>(R.id.action3).text =
					getString(R.string.btn_to_archive)
			}

			LeadStatus.PAUSED -> {
				requireView().findViewById<Button>(R.id.action1).text =
					getString(R.string.lead_status_in_work)
				requireView().findViewById<Button>(R.id.action2).text = getString(R.string.btn_edit)
				requireView().findViewById<Button>(R.id.action3).text =
					getString(R.string.btn_to_archive)
			}

			LeadStatus.ARCHIVED -> {
				requireView().findViewById<Button>(R.id.action1).text =
					getString(R.string.btn_from_archive)
				requireView().findViewById<Button>(R.id.action2).text = getString(R.string.btn_delete)
				// Archived leads get only two actions. The third button is hidden, so
				// onThirdActionClicked is not reached for that status.
				requireView().findViewById<Button>(R.id.action3).gone()
			}
			else -> {}
		}

		requireView().findViewById<Button>(R.id.action1).setOnClickListener {
			// The listener is optional; without it, a tap only closes the sheet.
			listener?.onFirstActionClicked(leadStatus!!)
			dismissAllowingStateLoss()
		}
		requireView().findViewById<Button>(R.id.action2).setOnClickListener {
			listener?.onSecondActionClicked(leadStatus!!)
			dismissAllowingStateLoss()
		}
		requireView().findViewById<Button>(R.id.action3).setOnClickListener {
			listener?.onThirdActionClicked(leadStatus!!)
			dismissAllowingStateLoss()
		}
		requireView().findViewById<Button>(R.id.btnCancelDialog).setOnClickListener {
			dismissAllowingStateLoss()
		}
	}

	companion object {
		fun instance(leadStatus: LeadStatus, callback: UserActionDialogFragmentListener): LeadInfoOptionDialog {
			return LeadInfoOptionDialog().apply {
				this.leadStatus = leadStatus
				listener = callback
			}
		}
	}
}
