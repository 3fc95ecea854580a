/*
 * Tracks which parent position acts as the sticky header for an expandable list. A call to
 * isHeaderChanged for a visible item records that item's parent position. Binding, attaching and
 * detaching the header view then pass to the item at that position, and detaching clears it.
 */
package com.garrorel.app.views.sticky

import android.view.View
import com.garrorel.app.R
import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.items.IExpandable

class StickyFlexibleAdapter<T : IExpandable<*, *>>
	: FlexibleAdapter<T>, StickyHeaders where T : StickyItem {
	
	/**
	 * Holds -1 while no header is tracked, which is what hasHeader checks.
	 */
	private var currentHeaderPosition: Int = -1
	
	constructor(items: List<T>?) : super(items)
	constructor(items: List<T>?, listeners: Any?) : super(items, listeners)
	constructor(items: List<T>?, listeners: Any?, stableIds: Boolean)
		: super(items, listeners, stableIds)
	
	override fun getParentPosition(itemPosition: Int): Int {
		return getExpandablePositionOf(getItem(itemPosition) ?: return -1)
	}
	override fun getStickyItem(position: Int): StickyItem? = getItem(position)
	override fun isHeader(itemPosition: Int): Boolean = getItem(itemPosition)?.isExpanded ?: false
	override fun hasHeader(): Boolean = currentHeaderPosition > -1
	
	/**
	 * Changes state as a side effect: with 5 stored and parent 3, it stores 3 and returns true,
	 * and a repeat call with parent 3 returns false.
	 */
	override fun isHeaderChanged(itemPosition: Int): Boolean {
		val parent = getParentPosition(itemPosition)
		return if (parent != currentHeaderPosition) {
			currentHeaderPosition = parent
			true
		} else false
	}
	
	override fun isCurrentHeader(position: Int): Boolean = currentHeaderPosition == position
	override fun bindHeaderData(header: View) = (getItem(currentHeaderPosition) as? T)
		?.bindHeaderData(header) ?: Unit
	
	override fun onAttach(header: View) = (getItem(currentHeaderPosition) as? T)
		?.onAttach(header) ?: Unit
	
	override fun onDetach(header: View) {
		(getItem(currentHeaderPosition) as? T)?.let {
			it.onDetach(header)
			// The reset happens only when an item exists at the stored position.
			currentHeaderPosition = -1
		}
	}
	
	override fun getItemView(position: Int): View? = getItem(position)
		?.getView()
	
	override fun getHeaderLayout(): Int = R.layout.item_structure_markup
}
