/*
 * Linear layout manager whose smooth scrolls use a top-snapping scroller from FlexibleAdapter,
 * moving at a faster speed.
 */
package com.garrorel.app.common

import android.content.Context
import android.util.DisplayMetrics
import androidx.recyclerview.widget.RecyclerView
import eu.davidea.flexibleadapter.common.SmoothScrollLinearLayoutManager
import eu.davidea.flexibleadapter.common.TopSnappedSmoothScroller

class ScrollLayoutManager(
    val context: Context
) : SmoothScrollLinearLayoutManager(
    context
) {
    override fun smoothScrollToPosition(recyclerView: RecyclerView, state: RecyclerView.State, position: Int) {

        val smoothScroller = object : TopSnappedSmoothScroller(context, this) {
            override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics?): Float {
                // Halving the milliseconds spent per pixel makes each scroll take half as long as
                // the unhalved formula would, at any screen density.
                return MILLISECONDS_PER_INCH / displayMetrics!!.densityDpi / 2
            }
        }
        smoothScroller.targetPosition = position
        startSmoothScroll(smoothScroller)
    }
}
