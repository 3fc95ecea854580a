/*
 * Sizes and moves this plain view so it sits as an underline under the selected tab of a
 * TabLayout. setTabLayout subscribes to tab events, collects the last child of each tab view into
 * tabTexts and calls update. Selection events store the tab index in currentTab and call update
 * again. update sets this view's width to the tab text's width and its margins from
 * getLeftPosition and getTopPosition. It then applies them again after a layout pass has given the
 * text a size.
 */
package com.garrorel.app.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver

import com.garrorel.app.extentions.layoutWidth
import com.garrorel.app.extentions.setMargins
import com.google.android.material.tabs.TabLayout

/**
 * A IndicatorView for TabLayout
 */
class UnderlinePageIndicator(context: Context, attrs: AttributeSet) : View(context, attrs),
    TabLayout.OnTabSelectedListener {

    private var tabLayout: TabLayout? = null
    private val tabTexts: MutableList<View> = mutableListOf()
    /**
     * Index into tabTexts that update falls back to when it is given -1.
     */
    private var currentTab = 0
    private var topPosition = 0

    var underlineText = true // if false, indicator is placed under the tab layout instead of under the tab text
    /**
     * In dp, and getTopPosition converts it to pixels.
     */
    var bottomOffset = 4

    internal fun getTopPosition() = if(underlineText) {
        (tabTexts.firstOrNull()?.bottom ?: 0) + (bottomOffset * resources.displayMetrics.density).toInt()
    } else {
        tabLayout?.height ?: 0
    }

    internal fun getLeftPosition(tabPosition: Int): Int {
        val tabText = tabTexts.getOrNull(tabPosition)

        val textHolder = tabText?.parent as? View

        // Adds up the layout's padding and position, the tab view's left inside its strip and the
        // text's left inside the tab view. With an index out of range, only the layout's terms are
        // left.
        return (tabLayout?.paddingLeft ?: 0) + (tabLayout?.left ?: 0) + (textHolder?.left ?: 0) + (tabText?.left ?: 0)
    }

    fun setTabLayout(tabLayout: TabLayout) {
        // Detaches from the previous layout, so calling this again does not leave the old layout
        // driving this view.
        this.tabLayout?.removeOnTabSelectedListener(this)
        this.tabLayout = tabLayout
        tabLayout.addOnTabSelectedListener(this)

        // the last child of every tab view holds the tab text
        val textViews: MutableList<View> = ((tabLayout.getChildAt(0)) as? ViewGroup)?.let { container ->
            val textViewList = mutableListOf<View>()
            for (index in 0 until container.childCount) {
                val containerItem = container.getChildAt(index)
                val containerItemLast = (containerItem as? ViewGroup)?.let {
                    // For a tab view with no children, getChildAt(-1) gives null and that tab is
                    // skipped.
                    it.getChildAt(it.childCount - 1)
                }

                containerItemLast?.let {
                    textViewList.add(it)
                }
            }

            textViewList
        } ?: mutableListOf()


        tabTexts.clear()
        textViews.forEach {
            tabTexts.add(it)
        }

        // -1 makes update reuse currentTab, so the index selected before is kept.
        update(-1)
    }

    override fun onTabReselected(tab: TabLayout.Tab?) {
        update(currentTab)
    }

    override fun onTabSelected(tab: TabLayout.Tab) {
        currentTab = tab.position
        update(currentTab)
    }

    override fun onTabUnselected(tab: TabLayout.Tab?) {
        // No implementation needed for this method
    }

    fun update(tabPosition: Int) {
        // For example, update(-1) with currentTab 2 gives position 2.
        val position = if(tabPosition>-1) tabPosition else currentTab
        // A position outside tabTexts leaves the indicator where it is.
        tabTexts.getOrNull(position)?.let { tabText ->
            // Size and place the indicator under the tab text
            layoutWidth = tabText.width
            setMargins(
                getLeftPosition(position),
                getTopPosition()
            )

            // Apply again once the tab text has been measured
            tabText.viewTreeObserver.addOnGlobalLayoutListener(object :
                ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    if (tabText.measuredWidth > 0 && tabText.measuredHeight > 0) {
                        // The listener removes itself after its one useful run, so later layout
                        // passes do not move the indicator again.
                        tabText.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        layoutWidth = tabText.width
                        setMargins(
                            left = getLeftPosition(position),
                            top = getTopPosition()
                        )
                    }
                }
            })
        }

    }

}
