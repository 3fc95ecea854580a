/*
 * Limits this RecyclerView's height to the measured height of a NestedScrollView parent.
 * setScrollParent registers a global layout listener on that parent. Whenever the parent's height
 * changes, the listener stores the new height and lays this list out again. Then, if the list can
 * still scroll up, it sets the parent's scroll to this view's top.
 */
package com.garrorel.app.views

import android.content.Context
import android.util.AttributeSet
import android.view.ViewTreeObserver

import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView

class NestedRecyclerView(context: Context, attrs: AttributeSet) :
    RecyclerView(context, attrs) {

    private var maxHeight = 0
    private  var scrollParent: NestedScrollView? = null

    fun  setScrollParent(parent: NestedScrollView) {
        scrollParent = parent
        parent.viewTreeObserver
            .addOnGlobalLayoutListener (object :ViewTreeObserver.OnGlobalLayoutListener{
                override fun onGlobalLayout() {
                    if (parent.measuredHeight != maxHeight) {
                        maxHeight = parent.measuredHeight
                        update()
                        post {
                            if (canScrollVertically(-1)) {
                                scrollParent ?.scrollY = top
                            }
                        }
                    }
                }
            })
    }

    fun update() {
        requestLayout()
        invalidate()
    }

    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        // Until setScrollParent has seen a layout, maxHeight is 0, so the AT_MOST spec caps the
        // list at zero height.
        super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST))
    }
}
