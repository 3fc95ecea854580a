/*
 * Shows one adviser contact row in a FlexibleAdapter list. The adapter inflates the layout named
 * by getLayoutRes and wraps it in the plain ViewHolder. bindViewHolder then copies the title,
 * value and icon into the row's views and attaches the listener given at construction.
 */
package com.garrorel.app.components.profile

import android.view.View
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.garrorel.app.R
import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem
import eu.davidea.flexibleadapter.items.IFlexible
import eu.davidea.viewholders.FlexibleViewHolder
import kotlinx.android.synthetic.main.item_adviser_contact.view.*

class AdviserContactItem(
    val title: String,
    val value: String,
    val icon: Int,
    val click: View.OnClickListener
) : AbstractFlexibleItem<AdviserContactItem.ViewHolder>() {

    override fun createViewHolder(view: View, adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>): ViewHolder {
        return ViewHolder(view, adapter)
    }

    override fun bindViewHolder(
        adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>?,
        holder: ViewHolder,
        position: Int,
        payloads: MutableList<Any>?
    ) = holder.itemView.run {
        titleContact.text = title
        tvContact.text = value
        // The icon is a drawable resource id, resolved through the view's resources with no theme,
        // so theme attributes in that drawable are not applied.
        iconContact.setImageDrawable(ResourcesCompat.getDrawable(resources, icon, null))
        // The listener goes on the whole row container rather than on the text or icon, so a tap
        // anywhere on the row fires it.
        layoutContact.setOnClickListener(click)
    }

    override fun getLayoutRes(): Int {
        return R.layout.item_adviser_contact
    }

    // Items are considered equal when their title and value match
    override fun equals(other: Any?): Boolean =
        other is AdviserContactItem && other.title == title && other.value == value

    // Equality uses the same fields, so only title and value count. Icon and click listener are
    // ignored when items are compared.
    override fun hashCode(): Int = title.hashCode() + value.hashCode()

    class ViewHolder(view: View, adapter: FlexibleAdapter<out IFlexible<*>>) :
        FlexibleViewHolder(view, adapter)
}
