package com.garrorel.app.views.sticky

import android.view.View

/**
 * A list item that can be drawn as the sticky header.
 */
interface StickyItem {
    /**
     * The item's bound row, or null while it is not bound.
     */
    fun getView(): View?
    fun bindHeaderData(view: View)
    /**
     * Called when the header copy of this item starts to stick.
     */
    fun onAttach(view: View)
    fun onDetach(view: View)
}
