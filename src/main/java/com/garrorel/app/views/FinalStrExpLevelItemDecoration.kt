package com.garrorel.app.views

import android.graphics.Rect
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.garrorel.app.components.structure.items.StructureEntryItem

import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.items.IFlexible

/**
 * Item decorator to increase vertical spacing for Structure items.
 */
class FinalStrExpLevelItemDecoration(val margin: Int) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, list: RecyclerView, state: RecyclerView.State) {
        val adapter = list.adapter as FlexibleAdapter<IFlexible<*>>
        val position = list.getChildAdapterPosition(view)
        // Position 0 has no previous item to compare with, so only a bottom margin can apply.
        // NO_POSITION means the view has no adapter position, so it gets no margin.
        if (position == RecyclerView.NO_POSITION) {
            return
        }

        val item = adapter.getItem(position)
        if (item is StructureEntryItem) {
            val prevItem = if (position > 0) adapter.getItem(position - 1) else null
            // The last item has no next item, so this lookup may not be an entry item; the
            // is-check below then simply skips the bottom margin.
            val nextItem = adapter.getItem(position + 1)

            // Adds top spacing where nesting gets deeper, e.g. previous level 0, this item level
            // 1. The sticky position never gets spacing.
            if (adapter.stickyPosition != position && prevItem is StructureEntryItem) {
                if (prevItem.expansionLevel < item.expansionLevel) {
                    outRect.top = margin
                }
            }

            if (adapter.stickyPosition != position && nextItem is StructureEntryItem) {
                // Adds bottom spacing where the next item is shallower, e.g. this level 2, next
                // level 1.
                if (item.expansionLevel > nextItem.expansionLevel) {
                    outRect.bottom = margin
                }
            }
        }
    }
}
