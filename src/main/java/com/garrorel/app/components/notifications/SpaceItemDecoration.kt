/*
 * Gives every RecyclerView row after the first a top inset of space pixels, written into the Rect
 * passed to getItemOffsets.
 */
package com.garrorel.app.components.notifications

import android.graphics.Rect
import android.view.View

import androidx.recyclerview.widget.RecyclerView

/**
 * Leaves space pixels between neighbouring rows, none above the first.
 */
class SpaceItemDecoration(private val space: Int) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // The base call zeroes outRect, so rows that skip the branch below get no offset.
        super.getItemOffsets(outRect, view, parent, state)
        // A row being removed reports NO_POSITION (-1), so it gets no space either.
        if (parent.getChildAdapterPosition(view) > 0) {
            outRect.top = space
        }
    }
}
