/*
 * Shows one Lead as a FlexibleAdapter list row built from the item_lead layout, filling in the
 * lead's full name and a date line chosen by its status. NEW and IN_WORK leads show the creation
 * date, or the update date once it differs; PAUSED leads show days on pause; ARCHIVED leads show
 * the archive date. The item's equality and hash both come from the wrapped lead's hash code.
 */
package com.garrorel.app.components.lead.list

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garrorel.app.CoralApp
import com.garrorel.app.R
import com.garrorel.app.models.data.Lead
import com.garrorel.app.models.enums.LeadStatus
import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem
import eu.davidea.flexibleadapter.items.IFlexible
import eu.davidea.viewholders.FlexibleViewHolder
import java.text.SimpleDateFormat
import java.util.Locale

class LeadItem(val lead: Lead) : AbstractFlexibleItem<LeadItem.ViewHolder>() {

	/**
	 * Two items count as equal when their leads' hash codes match; any object that is not a
	 * LeadItem is never equal.
	 */
	override fun equals(other: Any?): Boolean {
		return if (other is LeadItem) {
			other.hashCode() == hashCode()
		} else false
	}

	override fun hashCode(): Int {
		return lead.hashCode()
	}

	override fun getLayoutRes(): Int {
		return R.layout.item_lead
	}

	override fun createViewHolder(
		view: View?,
		adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>?,
	): ViewHolder {
		return ViewHolder(view, adapter)
	}

	override fun bindViewHolder(
		adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>?,
		holder: ViewHolder,
		position: Int,
		payloads: MutableList<Any>?,
	) {
		val view = holder.itemView
		val name: TextView = view.findViewById(R.id.name)
		name.text = view.resources.getString(
			R.string.username,
			lead.nameFirst,
			lead.nameMiddle,
			lead.nameLast
		)
		val date: TextView = view.findViewById(R.id.date)
		// Used as an expression, this when must cover every LeadStatus value.
		date.text = when (lead.status) {
			LeadStatus.NEW, LeadStatus.IN_WORK -> {
				// Show the creation date unless the lead was updated afterwards
				if (lead.dateUpdate == null || lead.dateCreate == lead.dateUpdate) view.resources.getString(
					R.string.lead_create_date,
					formatter.format(lead.dateCreate)
				)
				else
					view.resources.getString(
						R.string.lead_update_date,
						formatter.format(lead.dateUpdate)
					)
			}
			// daysOnPause is used twice: once as the number in the text, and once to pick the
			// plural form of the word for days.
			LeadStatus.PAUSED -> view.resources.getString(
				R.string.lead_paused_days,
				lead.daysOnPause,
				view.resources.getQuantityString(R.plurals.days, lead.daysOnPause)
			)
			LeadStatus.ARCHIVED -> view.resources.getString(
				R.string.lead_archived_date,
				formatter.format(lead.dateArchive)
			)
		}
	}

	class ViewHolder(view: View?, adapter: FlexibleAdapter<*>?) :
		FlexibleViewHolder(view, adapter)

	companion object {
		/**
		 * This formatter is built once, on first use of the companion object, so it keeps the
		 * locale that storage held at that moment. Its pattern gives day, month and four-digit
		 * year, separated by dots.
		 */
		val formatter =
			SimpleDateFormat("dd.MM.yyyy", Locale(CoralApp.instance.storage.localeId))
	}
}
