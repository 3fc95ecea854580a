/*
 * Abstract base for expandable list items shown by FlexibleAdapter, holding state that subclasses
 * share: animation durations, an optional adapter reference, highlight and search-query fields, an
 * avatar-loaded flag, and a background drawable fixed per item.
 */
package com.garrorel.app.components.structure.items

import com.garrorel.app.R
import com.garrorel.app.extentions.random

import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.items.AbstractExpandableItem
import eu.davidea.flexibleadapter.items.IFlexible
import eu.davidea.viewholders.ExpandableViewHolder

abstract class BaseStructureEntryItem<VH : ExpandableViewHolder, S : IFlexible<*>> : AbstractExpandableItem<VH, S>() {

    protected val ANIMATION_ROTATE_DURATION = 200L
    protected val ANIMATION_TRANSlATE_DURATION = 100L

    protected var adapter: FlexibleAdapter<*>? = null
    var isHighlighted = false
    var query: String? = null
    /**
     * Picked once, when the item is constructed, from a random value over 1..3, so the item keeps
     * the same avatar background on every rebind; any other value falls back to the first
     * drawable.
     */
    protected val backgroundResource: Int = when ((1..3).random()) {
        1 -> R.drawable.bg_avatar_1
        2 -> R.drawable.bg_avatar_2
        3 -> R.drawable.bg_avatar_3
        else -> R.drawable.bg_avatar_1
    }

    protected var avatarIsLoaded = false
}
