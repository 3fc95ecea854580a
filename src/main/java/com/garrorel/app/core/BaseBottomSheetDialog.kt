package com.garrorel.app.core

import android.content.Context
import android.graphics.Color
import android.view.View
import com.garrorel.app.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import kotlin.math.roundToInt

/**
 * Base class for bottom sheet dialogs. The sheet gets a margin on its sides and bottom and a
 * transparent background.
 */
abstract class BaseBottomSheetDialog : BottomSheetDialogFragment() {

    private var margin = 0

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // CORNER_RADIUS is in dp and becomes pixels here, e.g. a density of 2.0 gives 20 px. It
        // needs resources, so it runs once the fragment is attached.
        margin = (CORNER_RADIUS * resources.displayMetrics.density).roundToInt()
    }

    // Pad the sheet container by the margin and clear its background.
    override fun onStart() {
        super.onStart()

        if (dialog != null) {
            val bottomSheetView = dialog!!.findViewById<View>(R.id.design_bottom_sheet)
            // The top is left unpadded, so the sheet keeps a gap on its sides and bottom only.
            bottomSheetView.setPadding(margin, 0, margin, margin)
            bottomSheetView.setBackgroundColor(Color.TRANSPARENT)
        }
    }

    companion object {
        const val CORNER_RADIUS = 10
    }
}
