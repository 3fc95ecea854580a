package com.garrorel.app.screens.leadinfo.adapter

import android.graphics.Typeface
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.garrorel.app.R
import com.garrorel.app.extentions.gone
import com.garrorel.app.extentions.visible
import com.garrorel.app.models.data.ContactEntry

import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem
import eu.davidea.flexibleadapter.items.IFlexible
import eu.davidea.viewholders.FlexibleViewHolder

/**
 * One contact row: the contact's own title, else its provider name, above its value. A highlighted
 * row shows the value in bold. Its view holder type is the plain RecyclerView one, so rows fit the
 * lead and profile contact adapters, which mix item types.
 */
class ItemLeadInfoContact(val contactEntry: ContactEntry, private val isHighlighted: Boolean = false) :
    AbstractFlexibleItem<RecyclerView.ViewHolder>() {

    override fun getLayoutRes(): Int = R.layout.item_lead_info_contact

    override fun createViewHolder(view: View, adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>): RecyclerView.ViewHolder =
        ViewHolder(view, adapter)

    override fun bindViewHolder(
        adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>?,
        holder: RecyclerView.ViewHolder,
        position: Int,
        payloads: MutableList<Any>?
    ) {
        with(holder.itemView) {
            val title = contactEntry.title.takeUnless { it.isNullOrEmpty() } ?: contactEntry.type.provider
            findViewById<TextView>(R.id.contactTitle).apply {
                text = title
                // Set on every bind because a reused row may hold another contact's state.
                if (title.isEmpty()) gone() else visible()
            }
            findViewById<TextView>(R.id.contactValue).apply {
                text = contactEntry.value
                setTypeface(null, if (isHighlighted) Typeface.BOLD else Typeface.NORMAL)
            }
        }
    }

    // Items are considered equal when they wrap equal contacts
    override fun equals(other: Any?) = other is ItemLeadInfoContact && other.contactEntry == contactEntry

    override fun hashCode() = contactEntry.hashCode()

    class ViewHolder(view: View, adapter: FlexibleAdapter<out IFlexible<*>>) :
        FlexibleViewHolder(view, adapter)
}
