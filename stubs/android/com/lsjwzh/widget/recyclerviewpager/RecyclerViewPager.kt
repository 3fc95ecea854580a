/*
 * Stand-in for com.lsjwzh.widget.recyclerviewpager.RecyclerViewPager (the RecyclerViewPager
 * library, whose only served version is built on the old support library): an androidx
 * RecyclerView that snaps one page (item) at a time and, once scrolling stops on another page,
 * tells its OnPageChangedListeners the old and the new position.
 */
package com.lsjwzh.widget.recyclerviewpager

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView

class RecyclerViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    RecyclerView(context, attrs) {

    interface OnPageChangedListener {
        fun OnPageChanged(oldPosition: Int, newPosition: Int)
    }

    private val snapHelper = PagerSnapHelper()
    private val listeners = ArrayList<OnPageChangedListener>()
    private var currentPosition = 0

    init {
        snapHelper.attachToRecyclerView(this)
    }

    fun addOnPageChangedListener(listener: OnPageChangedListener) {
        listeners.add(listener)
    }

    override fun setAdapter(adapter: Adapter<*>?) {
        super.setAdapter(adapter)
        currentPosition = 0
    }

    override fun onScrollStateChanged(state: Int) {
        super.onScrollStateChanged(state)
        if (state != SCROLL_STATE_IDLE) return
        // The view the snap helper centres is the page the scroll ends on.
        val page = layoutManager?.let { snapHelper.findSnapView(it) } ?: return
        val position = getChildAdapterPosition(page)
        if (position == NO_POSITION || position == currentPosition) return
        val oldPosition = currentPosition
        currentPosition = position
        listeners.toList().forEach { it.OnPageChanged(oldPosition, position) }
    }
}
