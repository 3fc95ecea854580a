/*
 * Wraps one ContactType as a FlexibleAdapter list row: the adapter inflates item_contact_type,
 * gets a plain ViewHolder from createViewHolder, and bindViewHolder then writes the type's
 * provider text into that row.
 */
package com.garrorel.app.components.lead

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.garrorel.app.R
import com.garrorel.app.models.enums.ContactType

import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem
import eu.davidea.flexibleadapter.items.IFlexible
import eu.davidea.viewholders.FlexibleViewHolder

class ContactTypeItem(val contactType: ContactType) : AbstractFlexibleItem<ContactTypeItem.ViewHolder>(){
    override fun bindViewHolder(
        adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>?,
        holder: ViewHolder,
        position: Int, payloads: MutableList<Any>?
    ) {
        val binding = holder.itemView.findViewById<TextView>(R.id.contactType)
        // The row shows the provider value, not the enum name, and the TextView is looked up again
        // on every bind.
        binding.text = contactType.provider
    }

    override fun equals(other: Any?): Boolean {
        // Equality depends only on the wrapped constant, so two separate items for the same
        // ContactType compare equal.
        return other is ContactTypeItem && other.contactType == contactType
    }

    override fun createViewHolder(
        view: View?,
        adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>?
    ): ViewHolder {
        return ViewHolder(view,adapter)
    }

    override fun getLayoutRes(): Int {
        return R.layout.item_contact_type
    }

    class ViewHolder(view: View?, adapter: FlexibleAdapter<out IFlexible<*>>?) :
        FlexibleViewHolder(view,adapter)
}
