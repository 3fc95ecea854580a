package com.garrorel.app.views.sticky

import android.view.View

/**
 * Adapter side of a sticky header: which rows are headers, which one is shown and how it is bound.
 * StickyDecoration draws the header over the list.
 */
interface StickyHeaders {
    fun getParentPosition(itemPosition: Int): Int
    fun getStickyItem(position: Int): StickyItem?
    fun isHeader(itemPosition: Int): Boolean
    fun hasHeader(): Boolean
    /**
     * True when the header for itemPosition differs from the one shown; records the new one.
     */
    fun isHeaderChanged(itemPosition: Int): Boolean
    fun isCurrentHeader(position: Int): Boolean
    fun bindHeaderData(header: View)
    fun onAttach(header: View)
    fun onDetach(header: View)
    fun getItemView(position: Int): View?
    fun getHeaderLayout(): Int
}
