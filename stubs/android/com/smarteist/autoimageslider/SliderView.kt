/*
 * Stand-in for com.smarteist.autoimageslider.SliderView (the SliderView library, which no registry
 * here serves): a ViewPager over a SliderViewAdapter's pages that, when auto-cycle is on, moves to
 * the next page (wrapping to the first) every scroll-time seconds.
 */
package com.smarteist.autoimageslider

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import androidx.viewpager.widget.ViewPager

class SliderView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    private val pager = ViewPager(context).apply { id = View.generateViewId() }
    private var scrollTimeInSec = 2
    private val cycle = Runnable {
        val count = sliderAdapter?.count ?: 0
        if (count > 0) pager.currentItem = (pager.currentItem + 1) % count
        restartCycle()
    }

    var isAutoCycle = false
        set(value) {
            field = value
            restartCycle()
        }

    var sliderAdapter: SliderViewAdapter<*>?
        get() = pager.adapter as SliderViewAdapter<*>?
        set(value) {
            pager.adapter = value
            restartCycle()
        }

    init {
        // The pager is this stub's only child: it draws no page indicator, while the library's
        // SliderView shows one over its pages.
        addView(pager, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun setScrollTimeInSec(seconds: Int) {
        scrollTimeInSec = seconds
        restartCycle()
    }

    fun setCurrentPagePosition(position: Int) {
        pager.currentItem = position
    }

    private fun restartCycle() {
        removeCallbacks(cycle)
        if (isAutoCycle && scrollTimeInSec > 0) postDelayed(cycle, scrollTimeInSec * 1000L)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        restartCycle()
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(cycle)
        super.onDetachedFromWindow()
    }
}
