/*
 * Plain structure search that builds StructureEntryItem children from strList by matching entries,
 * and then collects items whose entries are selected. Items it filled are reported through
 * onItemExpand, and results accumulate in foundItems.
 */
package com.garrorel.app.components.structure.search

import com.garrorel.app.components.structure.items.StructureEntryItem
import com.garrorel.app.models.data.structure.StructureEntry

import eu.davidea.flexibleadapter.FlexibleAdapter

class StructureSearch(
    override val adapter: FlexibleAdapter<StructureEntryItem>,
    override val searchQuery: String,
    private val strList: List<StructureEntry>,
    override val listener: BaseStructureSearch.OnStructureSearch
) : BaseStructureSearch<StructureEntry, StructureEntryItem>(
    adapter,
    searchQuery,
    listener
) {

    /**
     * Children must exist before matching can descend into them; existing foundItems stay unless
     * clear() is called.
     */
    public override fun performSearch() {
        currentFoundPosition = 0
        adapter.currentItems.forEach { item ->
            fillStructureWithEntryItems(item, strList)
        }
        findDesiredItems(adapter.currentItems)
        itemsToExpand.forEach { item ->
            listener.onItemExpand(item)
        }
    }

    override fun fillStructureWithEntryItems(
        item: StructureEntryItem,
        list: List<StructureEntry>
    ) {
        // Entries are matched by equality, and each child is filled only from its parent's branch,
        // so lookups stay on the path from the root.
        if (!item.hasSubItems() && item.entry.hasBranch && list.isNotEmpty()) {
            for (en in list) {
                if (en == item.entry) {
                    if (en.hasBranch && !en.branch.isNullOrEmpty()) {
                        item.subItems = en.branch
                            .map { entry -> StructureEntryItem(entry, item.expansionLevel + 1) }
                        itemsToExpand.add(item)
                        item.subItems.forEach { enitem ->
                            fillStructureWithEntryItems(enitem, en.branch)
                        }
                    }
                }
            }
        }
    }

    override fun findDesiredItems(list: List<StructureEntryItem>) {
        for (item in list) {
            // Selection comes from the entry's isSelected flag, with null treated as false.
            if (item.entry.isSelected == true) {
                foundItems.add(item)
            }
            if (item.entry.branch != null && item.hasSubItems()) {
                findDesiredItems(item.subItems)
            }
        }
    }
}
