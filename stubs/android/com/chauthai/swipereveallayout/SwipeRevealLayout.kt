/*
 * Stand-in for com.chauthai.swipereveallayout.SwipeRevealLayout (the SwipeRevealLayout library,
 * which no registry here serves). The first child fills the layout; the second waits just past
 * its right edge. A swipe to the left pulls both over to reveal the second child; released past
 * half its width it stays open, otherwise it springs back. close() hides it again.
 */
package com.chauthai.swipereveallayout

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout
import kotlin.math.abs

class SwipeRevealLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downX = 0f
    private var downY = 0f
    private var startOffset = 0f
    private var dragging = false

    // 0 when closed, minus the second child's width when open.
    private var offset = 0f

    private val revealWidth: Float
        get() = getChildAt(1)?.width?.toFloat() ?: 0f

    fun close(animation: Boolean) {
        moveTo(0f, animation)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        val revealed = getChildAt(1) ?: return
        revealed.layout(width, revealed.top, width + revealed.measuredWidth, revealed.bottom)
        moveTo(offset.coerceIn(-revealWidth, 0f), false)
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        track(event)
        return dragging
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        track(event)
        return true
    }

    private fun track(event: MotionEvent) {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                downY = event.y
                startOffset = offset
                dragging = false
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = event.x - downX
                if (!dragging && abs(dx) > touchSlop && abs(dx) > abs(event.y - downY)) {
                    dragging = true
                    parent?.requestDisallowInterceptTouchEvent(true)
                }
                if (dragging) moveTo((startOffset + dx).coerceIn(-revealWidth, 0f), false)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (dragging) moveTo(if (offset < -revealWidth / 2) -revealWidth else 0f, true)
                dragging = false
            }
        }
    }

    private fun moveTo(target: Float, animate: Boolean) {
        offset = target
        for (i in 0 until minOf(childCount, 2)) {
            val child = getChildAt(i)
            child.animate().cancel()
            if (animate) child.animate().translationX(target) else child.translationX = target
        }
    }
}
