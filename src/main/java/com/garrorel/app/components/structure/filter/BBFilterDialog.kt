/*
 * Asks the user for an optional start and end value for one of four volume indices and reports
 * them to a listener. instance stores the index and the listener on the object, and also puts the
 * index and any given bounds in the arguments bundle. onViewCreated fills the title and fields
 * from that bundle, wires the buttons and opens the keyboard on the start field. Apply, or the
 * done action on the end field, parses both fields and then either passes them on and closes, or
 * stays open when the range is reversed. Tapping the container or Cancel closes without reporting.
 */
package com.garrorel.app.components.structure.filter

import android.animation.LayoutTransition
import android.os.Bundle
import android.util.DisplayMetrics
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

class BBFilterDialog : BaseScreen() {

    private val dismissListener = View.OnClickListener { closeSelf() }
    private var bbName: BBName? = null
    private var listener: BBFilterDialogListener? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_bb_filter, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val metrics = DisplayMetrics()
        activity!!.windowManager.defaultDisplay.getMetrics(metrics)
    }

    fun closeDialog() {
        closeSelf()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The bundle is read only when the field is still null, so a value set directly by
        // instance takes precedence.
        if (bbName == null) bbName = arguments?.getSerializable(BB_NAME) as? BBName
        (requireView().findViewById(R.id.container) as ConstraintLayout).layoutTransition =
            LayoutTransition()
        requireView().findViewById<ConstraintLayout>(R.id.container)
            .setOnClickListener(dismissListener)
        requireView().findViewById<TextView>(R.id.tvCancel).setOnClickListener(dismissListener)

        requireView().findViewById<TextView>(R.id.tvTitle).text = when (bbName) {
            BBName.LO -> getString(R.string.profile_index_personal_volume)
            BBName.GO -> getString(R.string.profile_index_group_volume)
            BBName.SOP -> getString(R.string.profile_index_net_volume)
            BBName.SOP2 -> getString(R.string.text_for_balanced_sop)
            else -> ""
        }

        // A missing key yields the -1 default and leaves the field empty. A stored value of -1 is
        // treated the same way.
        if (arguments?.getInt(START_VALUE, -1) != -1) {
            requireView().findViewById<EditText>(R.id.etStartValue)
                .append(arguments!!.getInt(START_VALUE).toString())
        }

        if (arguments?.getInt(END_VALUE, -1) != -1) {
            requireView().findViewById<EditText>(R.id.etEndValue)
                .append(arguments!!.getInt(END_VALUE).toString())
        }

        requireView().findViewById<TextView>(R.id.tvApply).setOnClickListener {
            apply()
        }

        // post defers the keyboard request until the field has been attached and laid out.
        requireView().findViewById<EditText>(R.id.etStartValue).post {
            requireView().findViewById<EditText>(R.id.etStartValue).showSoftKeyboard()
        }

        requireView().findViewById<EditText>(R.id.etEndValue)
            .setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    apply()
                    true
                } else false
            }
    }

    private fun apply() {
        if (bbName == null) return
        // toIntOrNull turns an empty or non-numeric field into null, which means no bound on that
        // side. For example, start 10 with an empty end passes (10, null).
        val start =
            requireView().findViewById<EditText>(R.id.etStartValue).text.toString().toIntOrNull()
        val end =
            requireView().findViewById<EditText>(R.id.etEndValue).text.toString().toIntOrNull()
        // Only a fully given reversed pair, such as 50 and 20, blocks applying, and the dialog
        // then stays open with no message. Equal values such as 20 and 20 pass.
        if (start != null && end != null && start > end) {
            return
        }
        listener?.onSetNewBBValues(bbName!!, start, end)
        closeSelf()
    }

    companion object {

        private const val START_VALUE = "START_VALUE"
        private const val END_VALUE = "END_VALUE"
        private const val BB_NAME = "BB_NAME"

        fun instance(
            bbName: BBName,
            startValue: Int?,
            endValue: Int?,
            listener: BBFilterDialogListener?
        ): BBFilterDialog {
            val bbFilterDialog = BBFilterDialog()
            bbFilterDialog.listener = listener
            bbFilterDialog.bbName = bbName
            val args = Bundle()
            args.putSerializable(BB_NAME, bbName)
            // A null bound is not stored, and onViewCreated then shows an empty field for it.
            startValue?.run {
                args.putInt(START_VALUE, this)
            }
            endValue?.run {
                args.putInt(END_VALUE, this)
            }
            bbFilterDialog.arguments = args
            return bbFilterDialog
        }

        enum class BBName {
            LO, GO, SOP, SOP2
        }
    }

    interface BBFilterDialogListener {
        fun onSetNewBBValues(bbName: BBName, startValue: Int?, endValue: Int?)
    }
}
