package com.garrorel.app.views

import android.graphics.Rect
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.garrorel.app.components.structure.items.ForecastStructureEntryItem

import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.items.IFlexible

/**
 * Item decorator to increase vertical spacing for Structure items.
 */
class StructureExpansionLevelItemDecoration(val margin: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, list: RecyclerView, state: RecyclerView.State) {
        val adapter = list.adapter as FlexibleAdapter<IFlexible<*>>
        val position = list.getChildAdapterPosition(view)
        // Position 0 has nothing before it, so only a bottom margin can apply. NO_POSITION means
        // the view is not bound, so no margin is added.
        if (position == RecyclerView.NO_POSITION) {
            return
        }

        val item = adapter.getItem(position)
        if (item is ForecastStructureEntryItem) {
            val prevItem = if (position > 0) adapter.getItem(position - 1) else null
            // Past the last position this may not be a forecast entry, and the is-check below then
            // skips the bottom margin.
            val nextItem = adapter.getItem(position + 1)

            // Adds top spacing where nesting deepens, e.g. previous level 1, this level 2. The
            // sticky position is excluded.
            if (adapter.stickyPosition != position && prevItem is ForecastStructureEntryItem) {
                if (prevItem.expansionLevel < item.expansionLevel) {
                    outRect.top = margin
                }
            }

            if (adapter.stickyPosition != position && nextItem is ForecastStructureEntryItem) {
                // Adds bottom spacing where the next item is shallower, closing a nested group.
                if (item.expansionLevel > nextItem.expansionLevel) {
                    outRect.bottom = margin
                }
            }
        }
    }
}
