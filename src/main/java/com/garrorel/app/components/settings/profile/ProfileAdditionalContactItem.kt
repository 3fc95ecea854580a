/*
 * A list item for the adapter that shows one extra contact entry as a row with a title, an
 * editable field and a remove icon. Binding puts the entry's value into the field and adds a
 * watcher that copies each edit, trimmed, back into that same ContactEntry. The entry object is
 * the state the owner reads after editing, and removal goes back to the owner through
 * removeDelegate. The holder remembers its watcher, so a recycled view drops the previous item's
 * watcher before it is rebound.
 */
package com.garrorel.app.components.settings.profile

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.garrorel.app.R
import com.garrorel.app.extentions.showSoftKeyboard
import com.garrorel.app.extentions.visible
import com.garrorel.app.models.data.ContactEntry

import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem
import eu.davidea.flexibleadapter.items.IFlexible
import eu.davidea.viewholders.FlexibleViewHolder

class ProfileAdditionalContactItem(
        val contactEntry: ContactEntry,
        val removeDelegate: (Int) -> Unit,
        var shouldGainFocus: Boolean = false
) : AbstractFlexibleItem<ProfileAdditionalContactItem.ViewHolder>() {

    override fun bindViewHolder(adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>, holder: ViewHolder, position: Int, payloads: MutableList<Any>?) {
        val itemView = holder.itemView
        itemView.findViewById<TextView>(R.id.settingsProfileAdditionalContactTitle).run {
            visible(this)
            text = contactEntry.type.provider
        }
        itemView.findViewById<EditText>(R.id.settingsProfileAdditionalContact).run {
            // A recycled holder still has the last item's watcher. Removing it before setText
            // stops this entry's text from being written into the other entry.
            holder.watcher?.let { removeTextChangedListener(it) }
            // The new watcher is added only after setText, so filling the field does not write the
            // value back into the entry.
            setText(contactEntry.value)
            holder.watcher = object: TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    // Only the trimmed text is stored, so typing "  abc " leaves "abc" in the
                    // entry while the field still shows the spaces.
                    contactEntry.value = s.toString().trim()
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }
            }
            addTextChangedListener(holder.watcher)
        }
        itemView.findViewById<ImageView>(R.id.removeProfileAdditionalContact).setOnClickListener {
            // The position passed is the one captured at this bind.
            this.removeDelegate(position)
        }

        // Focus is requested only on the first bind after the item was added
        if (shouldGainFocus) {
            // The keyboard request is posted so that it runs after the current bind finishes.
            itemView.findViewById<EditText>(R.id.settingsProfileAdditionalContact).post {
                val etCompanyName = itemView.findViewById<EditText>(R.id.settingsProfileAdditionalContact)
                etCompanyName.showSoftKeyboard()
            }
            // This is cleared at once so that later rebinds, for example after scrolling, do not
            // open the keyboard again.
            shouldGainFocus = false
        }
    }

    override fun equals(other: Any?): Boolean {
        // Only the contact type is compared, so two rows of the same type count as one item
        // whatever their values are.
        return other is ProfileAdditionalContactItem && other.contactEntry.type == this.contactEntry.type
    }

    override fun createViewHolder(view: View, adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>): ViewHolder {
        return ViewHolder(view, adapter)
    }

    override fun hashCode(): Int {
        return contactEntry.type.hashCode()
    }

    override fun getLayoutRes(): Int {
        return R.layout.item_new_profile_settings_contact
    }

    class ViewHolder(
            view: View,
            adapter: FlexibleAdapter<out IFlexible<*>>
    ) : FlexibleViewHolder(view, adapter) {
        /**
         * This is the watcher attached by the last bind, kept so that the next bind can detach it.
         */
        var watcher: TextWatcher? = null
    }
}
