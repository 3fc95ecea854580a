/*
 * Builds one clickable email row for a FlexibleAdapter list. The adapter inflates
 * item_office_email and wraps it in ViewHolder. bindViewHolder fills in the address and wires a
 * tap to dispatch an OpenContact event through the shared EventManager, carrying officeNum, the
 * email type and the address.
 */
package com.garrorel.app.components.offices.detail

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garrorel.app.R
import com.garrorel.app.core.CoreEvents
import com.garrorel.app.core.events.EventManager
import com.garrorel.app.models.data.ContactEntry
import com.garrorel.app.models.enums.ContactType
import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem
import eu.davidea.flexibleadapter.items.IFlexible
import eu.davidea.viewholders.FlexibleViewHolder

class EmailItem(
    val email: String,
    val officeNum: Int,
    val eventManager: EventManager,
) :
    AbstractFlexibleItem<EmailItem.ViewHolder>() {


    /**
     * Two items count as equal only when their hash codes match; a null other is never equal.
     */
    override fun equals(other: Any?): Boolean {
        return if (other != null) other.hashCode() == this.hashCode() else false
    }

    /**
     * Return the layout resource to inflate
     */
    override fun getLayoutRes(): Int {
        return R.layout.item_office_email
    }

    override fun createViewHolder(
        view: View?,
        adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>?>?
    ): ViewHolder {
        return ViewHolder(view, adapter)
    }

    override fun bindViewHolder(
        adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>?>?,
        holder: ViewHolder,
        position: Int,
        payloads: MutableList<Any?>?
    ) {
        // The listener is set again on every bind, so a recycled row dispatches the email of the
        // item it currently shows, not a previous one.
        holder.itemView.let {
            it.findViewById<TextView>(R.id.tvOfficeEmail).apply {
                text = email
            }
            it.findViewById<LinearLayout>(R.id.emailContainer).setOnClickListener {
                eventManager.dispatch(CoreEvents.OpenContact(ContactEntry(officeNum,ContactType.EMAIL,email,null)))
            }
        }
    }

    class ViewHolder(view: View?, adapter: FlexibleAdapter<*>?) :
        FlexibleViewHolder(view, adapter)
}
