/*
 * Shared state and navigation for searching a tree of FlexibleAdapter entry items. A subclass's
 * performSearch builds sub-items for matching branches, collecting them in itemsToExpand, and
 * gathers hits into foundItems. This class then marks the hits and steps through them, reporting
 * each step to OnStructureSearch. Call performSearch before highlightFoundItems, nextSearchResult
 * or prevSearchResult, since these only read foundItems.
 */
package com.garrorel.app.components.structure.search

import com.garrorel.app.components.structure.items.BaseStructureEntryItem
import com.garrorel.app.models.data.structure.IStructureEntry

import eu.davidea.flexibleadapter.FlexibleAdapter

abstract class BaseStructureSearch<E : IStructureEntry, I : BaseStructureEntryItem<*, *>>(
    open val adapter: FlexibleAdapter<I>,
    open val searchQuery: String,
    open val listener: OnStructureSearch
) {

    /**
     * Zero-based index into foundItems; subclasses reset it to 0 in performSearch, while clear()
     * leaves it unchanged.
     */
    var currentFoundPosition = 0
    val foundItems: MutableList<I> = mutableListOf()
    protected val itemsToExpand: MutableList<I> = mutableListOf()

    protected abstract fun performSearch()
    protected abstract fun fillStructureWithEntryItems(item: I, list: List<E>)
    protected abstract fun findDesiredItems(list: List<I>)


    interface OnStructureSearch {
        fun onItemExpand(item: BaseStructureEntryItem<*, *>)
        fun onSearchScroll(item: BaseStructureEntryItem<*, *>, currentFoundPosition: Int, totalItems: Int)
    }

    /**
     * First clears highlight and query on every current top-level item and its direct entry-item
     * sub-items, then marks each found item with searchQuery, so results from an earlier query do
     * not stay highlighted.
     */
    fun highlightFoundItems() {
        adapter.clearSelection()
        for (item in adapter.currentItems) {
            item.isHighlighted = false
            item.query = null
            item.subItems?.let { subItems ->
                for (subItem in subItems) {
                    if (subItem is BaseStructureEntryItem<*, *>){
                        subItem.isHighlighted = false
                        subItem.query = null
                    }
                }
            }
        }
        for (foundItem in foundItems) {
            foundItem.isHighlighted = true
            foundItem.query = searchQuery
        }
    }

    private fun toNextFoundItem(item: I, currentPosition: Int, totalCount: Int) {
        if (totalCount == 0) {
            return
        }
        listener.onSearchScroll(item, currentPosition, totalCount)
    }

    private fun toPrevFoundItem(item: I, currentPosition: Int, totalCount: Int) {
        if (totalCount == 0) {
            return
        }
        listener.onSearchScroll(item, currentPosition, totalCount)
    }

    /**
     * Stops at the last result without wrapping. With 3 results at index 0, it moves to index 1
     * and reports position 2 of 3; at index 2 it does nothing.
     */
    fun nextSearchResult() {
        if (currentFoundPosition + 1 >= foundItems.size) {
            return
        }
        currentFoundPosition++
        toNextFoundItem(foundItems[currentFoundPosition], currentFoundPosition + 1, foundItems.size)
    }

    /**
     * Stops at the first result; the reported position is one-based, so index 0 is reported as 1.
     */
    fun prevSearchResult() {
        if (currentFoundPosition - 1 < 0) {
            return
        }
        currentFoundPosition--
        toPrevFoundItem(foundItems[currentFoundPosition], currentFoundPosition + 1, foundItems.size)
    }

    /**
     * Empties both lists, so the next performSearch starts from no results.
     */
    fun clear() {
        foundItems.clear()
        itemsToExpand.clear()
    }
}
