/*
 * Provides an expandable heading for a product characteristic, with CharacteristicSubItem rows as
 * its children. The title is stored as a string resource id and is turned into text through the
 * CoralApp singleton on every bind. bindViewHolder shows exactly one of the two separators and
 * picks a plus or minus icon from the active flag. Nothing here changes active when the item
 * expands, so the caller must update that flag and rebind for the icon to follow the item's state.
 */
package com.garrorel.app.components.catalog.items.products

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.garrorel.app.CoralApp
import com.garrorel.app.R
import com.garrorel.app.extentions.toggleVisibilityWithGone

import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.items.AbstractExpandableItem
import eu.davidea.flexibleadapter.items.IFlexible
import eu.davidea.viewholders.ExpandableViewHolder

data class CharacteristicItem(
    @StringRes var title: Int,
    var active: Boolean = false,
    var topSeparatorAvailable: Boolean = false
) : AbstractExpandableItem<CharacteristicItem.CharacteristicVH, CharacteristicSubItem>() {

    override fun bindViewHolder(
        adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>,
        holder: CharacteristicVH,
        position: Int,
        payloads: MutableList<Any>?
    ) {
        val titleString = CoralApp.instance.getString(title)

        holder.titleTV?.text = titleString

        // The two separators get opposite flags, so topSeparatorAvailable = true shows the top one
        // and hides the bottom one, and false does the reverse.
        holder.itemView.findViewById<View>(R.id.topSeparator)
            .toggleVisibilityWithGone(topSeparatorAvailable)
        holder.itemView.findViewById<View>(R.id.bottomSeparator)
            .toggleVisibilityWithGone(!topSeparatorAvailable)

        // An inactive item shows the add icon and an active item shows the remove icon.
        if (!active) holder.collapseIcon?.setImageDrawable(
            ContextCompat.getDrawable(
                CoralApp.instance.applicationContext,
                R.drawable.baseline_add_24_px
            )
        )
        else holder.collapseIcon?.setImageDrawable(
            ContextCompat.getDrawable(
                CoralApp.instance.applicationContext,
                R.drawable.baseline_remove_24_px
            )
        )
    }

    override fun createViewHolder(
        view: View,
        adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>
    ): CharacteristicVH {
        return CharacteristicVH(view, adapter)
    }

    override fun getLayoutRes(): Int {
        return R.layout.list_characteristic_item_product
    }

    inner class CharacteristicVH(val view: View, adapter: FlexibleAdapter<out IFlexible<*>>) :
        ExpandableViewHolder(view, adapter) {
        val titleTV = view.findViewById<TextView>(R.id.title)
        val collapseIcon = view.findViewById<ImageView>(R.id.collapseIcon)
    }
}
