package com.garrorel.app.components.profile

import android.view.View
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.garrorel.app.R
import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem
import eu.davidea.flexibleadapter.items.IFlexible
import eu.davidea.viewholders.FlexibleViewHolder
import kotlinx.android.synthetic.main.item_adviser_messenger.view.*

class AdviserMessengerItem(
    val icon: Int,
    val click: View.OnClickListener
) : AbstractFlexibleItem<AdviserMessengerItem.ViewHolder>() {

    override fun createViewHolder(
        view: View,
        adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>
    ): ViewHolder {
        return ViewHolder(view, adapter)
    }

    override fun bindViewHolder(
        adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>?,
        holder: ViewHolder,
        position: Int,
        payloads: MutableList<Any>?
    ) = holder.itemView.run {
        // Icon and listener are both set on the same view, so the whole clickable area is the
        // icon.
        iconMessenger.setImageDrawable(ResourcesCompat.getDrawable(resources, icon, null))
        iconMessenger.setOnClickListener(click)
    }

    override fun getLayoutRes(): Int {
        return R.layout.item_adviser_messenger
    }

    // Items are considered equal when their icon and listener match
    override fun equals(other: Any?): Boolean = other is AdviserMessengerItem && other.icon == icon && other.click == click

    // The hash follows the icon resource id and the listener's own hashCode. Items with the same
    // icon but different listeners are not equal.
    override fun hashCode(): Int = icon * 31 + click.hashCode()

    class ViewHolder(view: View, adapter: FlexibleAdapter<out IFlexible<*>>?) :
        FlexibleViewHolder(view, adapter)
}
