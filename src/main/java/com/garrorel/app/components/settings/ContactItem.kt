/*
 * Shows a contact row with a title and an optional value, and sends taps on the whole row to
 * click. The value decides the layout: without one, the title becomes the main text. Equality and
 * hashing use title and value.
 */
package com.garrorel.app.components.settings

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.garrorel.app.R

import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem
import eu.davidea.flexibleadapter.items.IFlexible
import eu.davidea.viewholders.FlexibleViewHolder

import kotlinx.android.synthetic.main.item_contact.view.*

class ContactItem(val title: String, val value: String?) :
    AbstractFlexibleItem<ContactItem.ViewHolder>() {

    // Must be assigned before the adapter binds the row, or reading it throws
    // UninitializedPropertyAccessException.
    lateinit var click: View.OnClickListener

    override fun bindViewHolder(
        adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>?,
        holder: ViewHolder,
        position: Int,
        payloads: MutableList<Any?>?
    ) {
        with(holder.itemView) {
            // With value null or "", title "Phone" appears in tvContact and titleContact is
            // hidden.
            if (value.isNullOrEmpty()) {
                titleContact.visibility = View.GONE
                tvContact.text = title
            } else {
                // The heading is set visible explicitly because a reused view may still be hidden
                // from an earlier bind.
                titleContact.visibility = View.VISIBLE
                titleContact.text = title
                tvContact.text = value
            }

            settingsItemContact.setOnClickListener(click)
        }
    }

    override fun equals(other: Any?): Boolean = other is ContactItem && other.title == title && other.value == value

    override fun createViewHolder(
        view: View?,
        adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>?
    ) = ViewHolder(view, adapter)

    // A null value adds 0, so the hash depends on the title alone.
    override fun hashCode(): Int = title.hashCode() + (value?.hashCode() ?: 0)

    override fun getLayoutRes(): Int = R.layout.item_contact

    class ViewHolder(view: View?, adapter: FlexibleAdapter<*>?) : FlexibleViewHolder(view, adapter)
}
