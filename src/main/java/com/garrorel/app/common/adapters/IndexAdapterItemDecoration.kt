/*
 * Spaces a grid of spanCount columns, with space given in dp and converted to pixels by screen
 * density. For space 8 and density 2 the spacing is 16 px, so in two columns position 0 gets right
 * 8, and position 3 gets left 8 and top 16.
 */
package com.garrorel.app.common.adapters

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.roundToInt

class IndexAdapterItemDecoration(
    val spanCount: Int,
    val space: Int
) :
    RecyclerView.ItemDecoration() {

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        rv: RecyclerView,
        state: RecyclerView.State
    ) {
        super.getItemOffsets(outRect, view, rv, state)

        val childAdapterPosition = rv.getChildAdapterPosition(view)
        val itemCount = rv.adapter?.itemCount ?: 0

        // Views without an adapter position, reported as -1, keep zero offsets.
        if (childAdapterPosition >= 0) {
            val column = childAdapterPosition % spanCount

            val spacingTopPx =
                (space * (view.resources?.displayMetrics?.density ?: 1f)).roundToInt()

            // Positions 0 and 1 get no top spacing.
            if (childAdapterPosition > 1) {
                outRect.top = spacingTopPx
            } else {
                outRect.top = 0
            }

            if (column == 0) {
                outRect.right = spacingTopPx / 2
                outRect.left = 0
            } else {
                outRect.right = 0
                outRect.left = spacingTopPx / 2
            }

            // A last item alone in its row gets no right spacing
            if (column == 0 && (itemCount - childAdapterPosition) == 1) {
                outRect.right = 0
            }

        }
    }

}
