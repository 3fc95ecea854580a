/*
 * A list item for the adapter that shows a tag's name in one text view. Equality and hashCode both
 * use the Tag itself, so the adapter matches items by tag value.
 */
package com.garrorel.app.components.settings.tags

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.garrorel.app.R
import com.garrorel.app.models.data.Tag

import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem
import eu.davidea.flexibleadapter.items.IFlexible
import eu.davidea.viewholders.FlexibleViewHolder

class SettingsTagItem(
        val tag: Tag
) : AbstractFlexibleItem<SettingsTagItem.ViewHolder>() {

    override fun bindViewHolder(adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>, holder: ViewHolder, position: Int, payloads: MutableList<Any>?) {
        holder.itemView.findViewById<TextView>(R.id.settingsTagText).run {
            // The label is needed here because inside run, this is the TextView, and a bare tag
            // would mean the view's own tag property.
            text = this@SettingsTagItem.tag.name
        }
    }

    override fun equals(other: Any?): Boolean {
        // Two items are equal when their Tag objects are equal, which matches hashCode.
        return other is SettingsTagItem && other.tag == this.tag
    }

    override fun createViewHolder(view: View, adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>): ViewHolder {
        return ViewHolder(view, adapter)
    }

    override fun hashCode(): Int {
        return tag.hashCode()
    }

    override fun getLayoutRes(): Int {
        return R.layout.item_searched_tag_settings
    }

    class ViewHolder(
            view: View,
            adapter: FlexibleAdapter<out IFlexible<*>>
    ) : FlexibleViewHolder(view, adapter)
}
