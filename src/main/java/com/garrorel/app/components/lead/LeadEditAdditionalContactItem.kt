/*
 * A FlexibleAdapter item that shows one additional contact and writes user edits straight back
 * into its ContactEntry. On each bind it removes the text watchers the recycled ViewHolder kept
 * from its last bind, fills the fields, then attaches fresh watchers tied to this entry, so typing
 * never reaches an entry the view showed before. An OTHER type gets an editable title field in
 * place of the provider label. Taps on remove go to the listener, and a one-time flag can open the
 * keyboard on the value field.
 */
package com.garrorel.app.components.lead

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.garrorel.app.R
import com.garrorel.app.extentions.gone
import com.garrorel.app.extentions.showSoftKeyboard
import com.garrorel.app.extentions.visible
import com.garrorel.app.models.data.ContactEntry
import com.garrorel.app.models.enums.ContactType

import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem
import eu.davidea.flexibleadapter.items.IFlexible
import eu.davidea.viewholders.FlexibleViewHolder

class LeadEditAdditionalContactItem(
    val contactEntry: ContactEntry,
    val listener: OnNewLeadAdditionalContactListener,
    var shouldGainFocus: Boolean = false
) : AbstractFlexibleItem<LeadEditAdditionalContactItem.ViewHolder>() {
    /**
     * Equality looks only at the contact type, so two items with the same type but different
     * values count as equal.
     */
    override fun equals(other: Any?): Boolean {
        return other is LeadEditAdditionalContactItem && other.contactEntry.type == contactEntry.type
    }

    override fun getLayoutRes(): Int = R.layout.item_new_lead_additional_contact

    override fun createViewHolder(
        view: View?,
        adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>?
    ): ViewHolder {
        return ViewHolder(view, adapter)
    }

    override fun bindViewHolder(
        adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>?,
        holder: ViewHolder,
        position: Int,
        payloads: MutableList<Any>?
    ) {
        holder.itemView.run {
            // Detached before setText below, otherwise filling in this entry's title would fire
            // the old watcher and overwrite the previous entry's title.
            holder.titleWatcher?.let {
                findViewById<EditText>(R.id.otherContactType).removeTextChangedListener(it)
            }
            if (contactEntry.type == ContactType.OTHER) {
                findViewById<TextView>(R.id.contactType).gone()
                findViewById<EditText>(R.id.otherContactType).visible()
                // A null title shows as an empty field.
                findViewById<EditText>(R.id.otherContactType).setText(contactEntry.title ?: "")
            } else {
                findViewById<EditText>(R.id.otherContactType).gone()
                findViewById<TextView>(R.id.contactType).visible()
                findViewById<TextView>(R.id.contactType).setText(contactEntry.type.provider)
            }
        }

        holder.itemView.run {
            holder.contactWatcher?.let {
                findViewById<EditText>(R.id.contact).removeTextChangedListener(it)
            }
            findViewById<EditText>(R.id.contact).setText(contactEntry.value)
            val contactWatcher = object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    contactEntry.value = s.toString().trim()
                }

                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                }
            }
            // Kept on the holder so the next bind can remove it.
            holder.contactWatcher = contactWatcher
            findViewById<EditText>(R.id.contact).addTextChangedListener(contactWatcher)
        }

        holder.itemView.run {
            val titleWatcher = object :
                TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    contactEntry.title = s.toString().trim()
                }

                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                }
            }
            holder.titleWatcher = titleWatcher
            findViewById<EditText>(R.id.otherContactType).addTextChangedListener(titleWatcher)
        }

        holder.itemView.run {
            findViewById<ImageView>(R.id.remove).setOnClickListener {
                // Reports the position given to this bind; the listener decides what to remove.
                listener.onRemoveClicked(position)
            }
        }
        if (shouldGainFocus){
            holder.itemView.findViewById<EditText>(R.id.contact).let{
                // Posted so the keyboard request runs after binding returns rather than during it.
                it.post {
                    it.showSoftKeyboard()
                }
            }
            // Cleared after the first bind, so later rebinds of this item do not reopen the
            // keyboard.
            shouldGainFocus = false
        }
    }

    class ViewHolder(view: View?, adapter: FlexibleAdapter<out IFlexible<*>>?) :
        FlexibleViewHolder(view, adapter) {
        /**
         * Watchers attached by the most recent bind, null before the first one.
         */
        var contactWatcher: TextWatcher? = null
        var titleWatcher: TextWatcher? = null
    }

    interface OnNewLeadAdditionalContactListener {

        fun onRemoveClicked(position: Int)

    }

}
