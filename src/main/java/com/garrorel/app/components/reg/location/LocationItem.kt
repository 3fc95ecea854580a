/*
 * Shows one location as a FlexibleAdapter list row, with city and country on the first line and,
 * when there is one, the region on a second line in the hint color.
 */
package com.garrorel.app.components.reg.location

import android.view.View
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView

import com.garrorel.app.R
import com.garrorel.app.extentions.spannable

import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem
import eu.davidea.flexibleadapter.items.IFlexible
import eu.davidea.viewholders.FlexibleViewHolder

/**
 * placeId is stored but plays no part in the displayed text, equality or hashing.
 */
class LocationItem(val placeId: String, val city: String, val region: String, val country: String) : AbstractFlexibleItem<LocationItem.ViewHolder>() {
    override fun getLayoutRes() = R.layout.item_location

    override fun createViewHolder(view: View, adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>) =
        ViewHolder(view, adapter)

    override fun bindViewHolder(
        adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>?,
        holder: ViewHolder,
        position: Int,
        payloads: MutableList<Any>?
    ) {
        // This cast requires the root of item_location to be a TextView; any other root type
        // throws ClassCastException here.
        val textView = holder.itemView as TextView
        textView.text = spannable {
            +"%s, %s".format(city, country)
            // An empty region adds no second line, so "Paris" and "France" show only "Paris,
            // France".
            if (region.isNotEmpty())
                color(ResourcesCompat.getColor(textView.resources, R.color.hintColor, null)) {
                    +"\n%s".format(region)
                }
        }.toCharSequence()
    }

    // Items are equal when their city, region and country match
    override fun equals(other: Any?) =
        other is LocationItem && city == other.city && region == other.region && country == other.country

    /**
     * This sums the hashes of the same three fields that equals compares, so equal items always
     * hash alike.
     */
    override fun hashCode() =
        city.hashCode() + region.hashCode() + country.hashCode()

    /**
     * The holder keeps no view references, because binding reads itemView directly.
     */
    class ViewHolder(view: View, adapter: FlexibleAdapter<out IFlexible<*>>) : FlexibleViewHolder(view, adapter)
}
