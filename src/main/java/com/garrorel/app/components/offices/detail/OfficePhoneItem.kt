/*
 * Builds one office phone row for a FlexibleAdapter list. bindViewHolder writes the number and its
 * comment, then shows an icon only for each messenger code in messangers. Every tap, on an icon or
 * on the row container, goes through the shared EventManager as an OpenContact event. Its
 * ContactEntry holds a fixed first number, a ContactType and the phone, so the receiver decides
 * how to open it. The defaults let a row be built from just a phone and an eventManager, giving no
 * icons and an empty comment.
 */
package com.garrorel.app.components.offices.detail

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.garrorel.app.R
import com.garrorel.app.core.CoreEvents
import com.garrorel.app.core.events.EventManager
import com.garrorel.app.extentions.gone
import com.garrorel.app.models.data.ContactEntry
import com.garrorel.app.models.enums.ContactType
import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem
import eu.davidea.flexibleadapter.items.IFlexible
import eu.davidea.viewholders.FlexibleViewHolder

class OfficePhoneItem(
    val phone: String,
    val messangers: List<String> = listOf(),
    val comment: String = "",
    val eventManager: EventManager,
) :
    AbstractFlexibleItem<OfficePhoneItem.ViewHolder>() {


    /**
     * Matches by hash code alone, as EmailItem does; null is never equal.
     */
    override fun equals(other: Any?): Boolean {
        return if (other != null) other.hashCode() == this.hashCode() else false
    }

    /**
     * Return the layout resource to inflate
     */
    override fun getLayoutRes(): Int {
        return R.layout.item_office_phone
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
        holder.itemView.let {
            it.findViewById<TextView>(R.id.tvOfficePhone).apply {
                text = phone
            }
            it.findViewById<TextView>(R.id.tvOfficePhoneComment).apply {
                text = comment
            }
            // All four icons are hidden first because rows are recycled; without this, an icon
            // shown for a previous item would stay visible on a row whose phone lacks that
            // messenger.
            val vb = it.findViewById<ImageView>(R.id.ivViber)
            vb.gone()
            val fb = it.findViewById<ImageView>(R.id.ivFacebook)
            fb.gone()
            val tg = it.findViewById<ImageView>(R.id.ivTelegram)
            tg.gone()
            val wa = it.findViewById<ImageView>(R.id.ivWhatsApp)
            wa.gone()
            // The when has no else, so unknown codes show nothing, and a repeated code only sets
            // the same visibility and listener again. For example, listOf("tg", "wa") leaves Viber
            // and Facebook hidden and shows Telegram and WhatsApp.
            messangers.forEach {
                when (it) {
                    "vb" -> {
                        vb.visibility = View.VISIBLE
                        vb.setOnClickListener {
                            eventManager.dispatch(
                                CoreEvents.OpenContact(ContactEntry(
                                1,
                                ContactType.VIBER,
                                phone,
                                    null
                            )))
                        }
                    }
                    "fb" -> {
                        fb.visibility = View.VISIBLE
                        fb.setOnClickListener {
                            eventManager.dispatch(CoreEvents.OpenContact(ContactEntry(
                                4,
                                ContactType.FACEBOOK,
                                phone,
                                    null
                            )))
                        }
                    }
                    "tg" -> {
                        tg.visibility = View.VISIBLE
                        tg.setOnClickListener {
                            eventManager.dispatch(
                                CoreEvents.OpenContact(ContactEntry(
                                3,
                                ContactType.TELEGRAM,
                                phone,
                                    null
                            )))
                        }
                    }
                    "wa" -> {
                        wa.visibility = View.VISIBLE
                        wa.setOnClickListener {
                            eventManager.dispatch(
                                CoreEvents.OpenContact(ContactEntry(
                                2,
                                ContactType.WHATS_APP,
                                phone,
                                    null
                            )))
                        }
                    }
                }
            }
            // The whole container dispatches a plain phone contact, and it is set on every bind so
            // it carries this item's number.
            it.findViewById<ConstraintLayout>(R.id.clContainer).setOnClickListener {
                eventManager.dispatch(CoreEvents.OpenContact(ContactEntry(
                    0,
                    ContactType.PHONE,
                    phone,
                    null
                )))
            }
        }
    }

    class ViewHolder(view: View?, adapter: FlexibleAdapter<*>?) :
        FlexibleViewHolder(view, adapter)
}
