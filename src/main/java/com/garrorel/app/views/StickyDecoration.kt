/*
 * Draws a sticky header over a RecyclerView that uses a LinearLayoutManager, and passes taps on
 * that header to its child views. onDrawOver runs on each frame. When the first fully visible item
 * starts a new header section, it inflates a new header view. It draws the header pinned at the
 * top, or pushed up by the next header, and tells the adapter when the header is attached or
 * detached. The touch listener reads headerView and headTranslation, which onDrawOver sets, so
 * taps reach the header only after a draw has placed it.
 */
package com.garrorel.app.views

import android.graphics.Canvas
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.garrorel.app.extentions.findViewAt
import com.garrorel.app.views.sticky.StickyHeaders

/**
 * Item decorator to add sticky headers to RecyclerView.
 */
class StickyDecoration(rv: RecyclerView, private val adapter: StickyHeaders) : RecyclerView.ItemDecoration() {

    private val layoutManager = rv.layoutManager as LinearLayoutManager
    private var headerView: View? = null
    private var prevHeaderView: View? = null
    /**
     * Vertical offset of the drawn header, zero or negative; the touch listener uses it both to
     * test taps and to map them onto the header.
     */
    private var headTranslation: Float = 0f
    private var isHeaderAttached: Boolean = false

    init {
        rv.addOnItemTouchListener(object : RecyclerView.OnItemTouchListener {
            override fun onInterceptTouchEvent(rv: RecyclerView, event: MotionEvent): Boolean {
                val view = headerView
                // A tap is claimed only while the header is attached and the tap lies above its
                // visible bottom edge, which is the header height plus the translation.
                if (isHeaderAttached && view is View && view.height + headTranslation >= event.y) {
                    onTouchEvent(rv, event)
                    return true
                }
                return false
            }

            override fun onTouchEvent(rv: RecyclerView, event: MotionEvent) {
                rv.requestDisallowInterceptTouchEvent(true)
                if (event.action == MotionEvent.ACTION_UP) {
                    val targetView = headerView
                    if (targetView is ViewGroup) {
                        // Subtracting headTranslation turns the list's y coordinate into the
                        // header's own coordinates before the tapped child is looked up.
                        targetView.findViewAt(event.x.toInt(), (event.y - headTranslation).toInt())?.callOnClick()
                    }
                }
            }

            override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
            }
        })
    }

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDrawOver(c, parent, state)

        // Despite the names, this holds the first partly visible position, and the next line holds
        // the first fully visible one.
        val firstCompletelyVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()
        val firstFullVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition()
        val firstVisibleItemView = adapter.getItemView(firstCompletelyVisibleItemPosition)
        val firstFullVisibleItemView = adapter.getItemView(firstFullVisibleItemPosition)

        // A new header is built only when the top item is partly cut off and the fully visible
        // item below it changes the header.
        if (firstCompletelyVisibleItemPosition != firstFullVisibleItemPosition &&
            adapter.isHeaderChanged(firstFullVisibleItemPosition)) {
            prevHeaderView = headerView
            headerView = createHeaderView(parent)
            isHeaderAttached = false
        }

        if (!adapter.hasHeader()) {
            headerView = null
        }

        if (headerView != null && firstVisibleItemView != null && firstFullVisibleItemView != null) {
            if (adapter.isHeader(firstFullVisibleItemPosition)) {
                moveHeader(c, headerView!!, firstFullVisibleItemView)
            } else {
                drawHeader(c, headerView!!)
            }

            if (isHeaderAttached) {
                // The -1 tolerance treats a header row that sits at the top, within one pixel, as
                // shown in place, so the adapter is told to detach the overlay.
                if (adapter.isHeader(firstCompletelyVisibleItemPosition) && firstVisibleItemView.top >= -1) {
                    adapter.onDetach(headerView!!)
                    isHeaderAttached = false
                }
            } else {
                if (!adapter.isCurrentHeader(firstCompletelyVisibleItemPosition) ||
                    (adapter.isHeader(firstCompletelyVisibleItemPosition) && firstVisibleItemView.top < -1)) {
                    adapter.onAttach(headerView!!)
                    isHeaderAttached = true
                }
            }
        }
    }

    private fun drawHeader(c: Canvas, header: View) {
        headTranslation = 0f
        c.save()
        c.translate(0f, headTranslation)
        header.draw(c)
        c.restore()
    }

    private fun moveHeader(c: Canvas, currentHeader: View, nextHeader: View) {
        val i = nextHeader.top - currentHeader.height
        // For example, with a 50px header and the next header's top at 30, i is -20, so the drawn
        // header moves up 20px; with the top at 80 it stays at 0.
        headTranslation = if (i > 0) 0f else i.toFloat()
        c.save()
        c.translate(0f, headTranslation)
        currentHeader.draw(c)
        c.restore()
    }

    private fun createHeaderView(parent: RecyclerView): View {
        val h = adapter.getHeaderLayout()
        val header = LayoutInflater.from(parent.context).inflate(h, parent, false)
        adapter.bindHeaderData(header)
        fixLayoutSize(parent, header)
        return header
    }

    /**
     * Measures the header at the list's exact width with unbounded height, less the list's
     * padding, then lays it out at the origin so it can be drawn without being added to the view
     * tree.
     */
    private fun fixLayoutSize(parent: ViewGroup, view: View) {
        val widthSpec = View.MeasureSpec.makeMeasureSpec(
            parent.width,
            View.MeasureSpec.EXACTLY
        )
        val heightSpec = View.MeasureSpec.makeMeasureSpec(
            parent.height,
            View.MeasureSpec.UNSPECIFIED
        )
        val childWidthSpec = ViewGroup.getChildMeasureSpec(
            widthSpec, parent.paddingLeft + parent.paddingRight,
            view.layoutParams.width
        )
        val childHeightSpec = ViewGroup.getChildMeasureSpec(
            heightSpec,
            parent.paddingTop + parent.paddingBottom, view.layoutParams.height
        )
        view.measure(childWidthSpec, childHeightSpec)
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
    }
}
