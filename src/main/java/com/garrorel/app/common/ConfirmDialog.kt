/*
 * Shows a two-button confirmation screen whose title, message and callbacks are set through its
 * public properties before the view is created; each button runs its optional callback and then
 * closes the screen.
 */
package com.garrorel.app.common

import android.animation.LayoutTransition
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.garrorel.app.R
import com.garrorel.app.core.BaseScreen

class ConfirmDialog : BaseScreen() {

	/**
	 * Read only in onViewCreated, so changes made after the view exists are not shown.
	 */
	var title: String = ""
	var message: String = ""

	/**
	 * Runs on confirm; when it is null, the button only closes the dialog.
	 */
	var action: (() -> Unit)? = null
	var actionCancel: (() -> Unit)? = null

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
		inflater.inflate(R.layout.dialog_confirm_light, container, false)

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		setClosable(true)

		requireView().findViewById<FrameLayout>(R.id.container).layoutTransition = LayoutTransition()
		// Because setClosable(true) runs just before this check, a tap on the outer container
		// closes the dialog without running either callback.
		if (isClosable) {
			requireView().findViewById<FrameLayout>(R.id.container).setOnClickListener { closeSelf() }
		}
		requireView().findViewById<TextView>(R.id.button_cancel).setOnClickListener {
			actionCancel?.invoke()
			closeSelf()
		}
		requireView().findViewById<TextView>(R.id.button_confirm).setOnClickListener {
			action?.invoke()
			closeSelf()
		}
		requireView().findViewById<TextView>(R.id.dialog_title).text = title
		requireView().findViewById<TextView>(R.id.dialog_message).text = message
	}

}
