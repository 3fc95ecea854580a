package com.garrorel.app.views

import android.content.Context
import android.util.AttributeSet
import android.view.View

import androidx.core.widget.NestedScrollView

/**
 * A NestedScrollView that, when its content is scrolled up, scrolls itself first and passes on to
 * the nested list only what is left, so a header above the list goes out of sight before the list
 * moves.
 */
class CustomNestedScrollView : NestedScrollView {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    override fun onNestedPreScroll(target: View, dx: Int, dy: Int, consumed: IntArray, type: Int) {
        if (dy > 0 && canScrollVertically(1)) {
            val before = scrollY
            scrollBy(0, dy)
            consumed[1] = scrollY - before
        } else {
            super.onNestedPreScroll(target, dx, dy, consumed, type)
        }
    }
}
