/*
 * Shows a full-screen update prompt whose texts come from string resource IDs that the caller sets
 * on the public fields before showing it. The IDs and the description text are written to the
 * saved-state bundle and read back in onCreate, so they survive recreation. onViewCreated then
 * turns them into the title, message and two button labels. Confirm and cancel clicks only run the
 * matching callback, and the dialog closes when the caller calls close.
 */
package com.garrorel.app.common

import android.animation.LayoutTransition
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.garrorel.app.R
import com.garrorel.app.extentions.gone
import com.garrorel.app.extentions.visible

class UpdateDialog: DialogFragment() {

    /**
     * Each of these Int fields holds a string resource ID, and each one is passed to getString in
     * onViewCreated.
     */
    var title = 0
    var message = 0
    var update = 0
    var late = 0
    var description = 0
    var descriptionText = ""

    /**
     * The callbacks are not written to the bundle, so after recreation they are null and the
     * buttons do nothing until the caller sets them again.
     */
    var action: (() -> Unit)? = null
    var actionCancel: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The bundle is null on first creation, so the values set by the caller stay. On
        // recreation, a missing key falls back to the current field value.
        savedInstanceState?.let {
            title = it.getInt("title", title)
            message = it.getInt("message", message)
            update = it.getInt("update", update)
            late = it.getInt("late", late)
            description = it.getInt("description", description)
            descriptionText = it.getString("descriptionText") ?: descriptionText
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("title", title)
        outState.putInt("message", message)
        outState.putInt("update", update)
        outState.putInt("late", late)
        outState.putInt("description", description)
        outState.putString("descriptionText", descriptionText)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val inflate = inflater.inflate(R.layout.dialog_update_light, container, false)

        return inflate
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val metrics = DisplayMetrics()
        activity!!.windowManager.defaultDisplay.getMetrics(metrics)
        // The window fills the screen and gets a transparent background, so only the inflated
        // layout's own drawing shows.
        dialog!!.window!!.apply {
            setGravity(Gravity.CENTER)
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<FrameLayout>(R.id.container).apply {
            // Animates child changes in the container, such as the description being shown or
            // hidden.
            layoutTransition = LayoutTransition()
        }

        // Neither button dismisses the dialog by itself; a callback has to call close.
        requireView().findViewById<TextView>(R.id.button_cancel).setOnClickListener {
            actionCancel?.invoke()
        }

        requireView().findViewById<TextView>(R.id.button_confirm).setOnClickListener {
            action?.invoke()
        }

        requireView().findViewById<TextView>(R.id.dialog_title).apply {
            text = getString(title)
        }

        requireView().findViewById<TextView>(R.id.dialog_message).apply {
            text = getString(message)
        }

        requireView().findViewById<TextView>(R.id.button_confirm).apply {
            text = getString(update)
        }

        requireView().findViewById<TextView>(R.id.button_cancel).apply {
            text = getString(late)
        }

        // With text present, description is used as a format resource that takes descriptionText
        // as its single argument; with empty text, the view is removed from layout.
        if (descriptionText.isNotEmpty()) {

            requireView().findViewById<TextView>(R.id.dialog_description).apply {
                visible()
            }

            requireView().findViewById<TextView>(R.id.dialog_description).apply {
                text = getString(description, descriptionText)
            }
            requireView().findViewById<TextView>(R.id.dialog_description).apply {
                // Lets the description scroll inside the TextView when its text is taller than the
                // view.
                movementMethod = ScrollingMovementMethod()
            }
        } else {
            requireView().findViewById<TextView>(R.id.dialog_description).apply {
                gone()
            }
        }

    }

    fun close() {
        dismiss()
    }

}
