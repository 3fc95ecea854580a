/*
 * Forecast variant of the structure search that builds ForecastStructureEntryItem children
 * carrying the markup mode and calcId. It expands items whose entries have branches, collects
 * items whose entries are selected, and then asks the listener to expand each item it filled.
 */
package com.garrorel.app.components.structure.search

import com.garrorel.app.components.structure.items.ForecastStructureEntryItem
import com.garrorel.app.models.data.structure.ForecastStructureEntry

import eu.davidea.flexibleadapter.FlexibleAdapter

class ForecastStructureSearch(
    override val adapter: FlexibleAdapter<ForecastStructureEntryItem>,
    override val searchQuery: String,
    private val strList: List<ForecastStructureEntry>,
    private val isMarkupMode: Boolean,
    override val listener: BaseStructureSearch.OnStructureSearch
) : BaseStructureSearch<ForecastStructureEntry, ForecastStructureEntryItem>(
    adapter,
    searchQuery,
    listener
) {

    /**
     * Given to every sub-item created during expansion, so set it before performSearch.
     */
    var calcId = 0

    /**
     * Expansion runs before matching because findDesiredItems only descends into items that
     * already have sub-items. foundItems is appended to here, so call clear() first when searching
     * again.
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
        item: ForecastStructureEntryItem,
        list: List<ForecastStructureEntry>
    ) {
        // Only unexpanded items whose entry reports a branch are filled, so items expanded earlier
        // are not rebuilt. For example, entry A with branch [B, C] gets items B and C at level +
        // 1, and each child is then filled from [B, C].
        if (!item.hasSubItems() && item.entry.hasBranch && list.isNotEmpty()) {
            for (en in list) {
                if (en == item.entry) {
                    if (en.hasBranch && !en.branch.isNullOrEmpty()) {
                        item.subItems = en.branch
                            .map { entry -> 
                                ForecastStructureEntryItem(entry, item.expansionLevel + 1, isMarkupMode, calcId)
                            }
                        itemsToExpand.add(item)
                        item.subItems.forEach { enitem ->
                            fillStructureWithEntryItems(enitem, en.branch)
                        }
                    }
                }
            }
        }
    }

    override fun findDesiredItems(list: List<ForecastStructureEntryItem>) {
        for (item in list) {
            // A match is an entry whose isSelected is true; null counts as not selected, and the
            // query text is not compared here.
            if (item.entry.isSelected == true) {
                this.foundItems.add(item)
            }
            if (item.entry.branch != null && item.hasSubItems()) {
                findDesiredItems(item.subItems)
            }
        }
    }
}
