package com.garrorel.app.views

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.ScrollView

/**
 * A ScrollView whose scrolling by touch can be switched off; scrollTo from code still works.
 */
class WorkaroundScrollView : ScrollView {

    private var enableScrolling = true

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    fun setEnableScrolling(enable: Boolean) {
        enableScrolling = enable
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean =
        enableScrolling && super.onInterceptTouchEvent(ev)

    // While scrolling is off the touch is left to the children.
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean =
        enableScrolling && super.onTouchEvent(ev)
}
