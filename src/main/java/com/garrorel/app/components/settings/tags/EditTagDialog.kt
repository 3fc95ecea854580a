/*
 * A dialog screen for typing a tag name, which it hands back through a callback. The caller sets
 * tagName and editDelegate first: each time the dialog starts, the field is refilled from tagName,
 * and a tap on apply passes the field's text to editDelegate. Tapping the background or cancel
 * closes the dialog, and the keyboard's Done action acts like apply. Apply does not close the
 * dialog itself.
 */
package com.garrorel.app.components.settings.tags

import android.animation.LayoutTransition
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.garrorel.app.R
import com.garrorel.app.core.BaseScreen
import com.garrorel.app.extentions.showSoftKeyboard

class EditTagDialog : BaseScreen() {

    /**
     * This must be assigned before apply is tapped, otherwise Kotlin throws
     * UninitializedPropertyAccessException.
     */
    lateinit var editDelegate: ((String) -> Unit)

    var tagName: String = ""

    private val dismissListener = View.OnClickListener {
        closeSelf()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_settings_edit_tag, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<ConstraintLayout>(R.id.dialogEditTagContainer).layoutTransition = LayoutTransition()
        // A tap on the container itself closes the dialog.
        requireView().findViewById<ConstraintLayout>(R.id.dialogEditTagContainer).setOnClickListener(dismissListener)

        requireView().findViewById<TextView>(R.id.tvEditTagCancel).setOnClickListener(dismissListener)

        // The keyboard request is posted so that it runs after view creation finishes.
        requireView().findViewById<EditText>(R.id.etEditTag).post {
            requireView().findViewById<EditText>(R.id.etEditTag).showSoftKeyboard()
        }
        requireView().findViewById<EditText>(R.id.etEditTag).setOnEditorActionListener { _, actionId, _ ->
            return@setOnEditorActionListener when(actionId) {
                EditorInfo.IME_ACTION_DONE -> {
                    // Done reuses the apply handler, so both paths share the same empty check.
                    requireView().findViewById<TextView>(R.id.tvEditTagApply).callOnClick()
                    true
                }
                else -> {
                    false
                }
            }
        }

        requireView().findViewById<TextView>(R.id.tvEditTagApply).setOnClickListener {
            // Only emptiness is checked, so text such as " " still reaches the delegate,
            // untrimmed.
            if (requireView().findViewById<EditText>(R.id.etEditTag).text.isNotEmpty()) {
                editDelegate(requireView().findViewById<EditText>(R.id.etEditTag).text.toString())
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // This runs on every start, so the field is reset to tagName and edits that were never
        // applied are lost when the dialog comes back.
        requireView().findViewById<EditText>(R.id.etEditTag).text.clear()
        requireView().findViewById<EditText>(R.id.etEditTag).text.append(tagName)
    }
}
