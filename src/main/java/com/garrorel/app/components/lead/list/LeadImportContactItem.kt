/*
 * List row for a lead in a contact import list, showing a selection checkbox, the lead's avatar
 * loaded through Glide and the joined full name. The selection lives in the mutable isSelected
 * field and is copied to the checkbox on each bind.
 */
package com.garrorel.app.components.lead.list

import android.view.View
import android.widget.CheckBox
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.garrorel.app.R
import com.garrorel.app.models.data.Lead

import de.hdodenhof.circleimageview.CircleImageView

import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem
import eu.davidea.flexibleadapter.items.IFlexible
import eu.davidea.viewholders.FlexibleViewHolder

class LeadImportContactItem(
		val lead: Lead,
		var isSelected: Boolean
): AbstractFlexibleItem<LeadImportContactItem.ViewHolder>() {

	override fun getLayoutRes(): Int = R.layout.item_user_contact

	override fun createViewHolder(
			view: View,
			adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>
	): LeadImportContactItem.ViewHolder = LeadImportContactItem.ViewHolder(view, adapter)

	override fun bindViewHolder(
			adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>,
			holder: LeadImportContactItem.ViewHolder,
			position: Int,
			payloads: MutableList<Any>?
	) {
		holder.itemView.apply {
			val box = holder.itemView.findViewById<CheckBox>(R.id.check)
			box.isChecked = this@LeadImportContactItem.isSelected
			// Any exception from the avatar load is caught and ignored, so a failed load never
			// stops the rest of the row from binding.
			try {
				Glide.with(holder.itemView.context)
						.load(lead.avatar)
						.apply(
								RequestOptions()
										.placeholder(R.drawable.ic_person)
										.dontAnimate()
						)
						.diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
						.into(holder.itemView.findViewById<CircleImageView>(R.id.avatar))
			} catch (e: Exception) {
			}
			// The name parts are joined with spaces, and one pass turns double spaces into single
			// ones. For example, Ann, an empty middle name and Lee give "Ann  Lee" and then "Ann
			// Lee".
			holder.itemView.findViewById<TextView>(R.id.name).text = listOf(
					lead.nameFirst,
					lead.nameMiddle,
					lead.nameLast
			).joinToString(separator = " ").replace("  ", " ")
		}
	}

	/**
	 * Equality and the hash use only the lead, so items that differ only in isSelected count as
	 * equal.
	 */
	override fun equals(other: Any?): Boolean =
			other is LeadImportContactItem && lead == other.lead

	override fun hashCode(): Int {
		return lead.hashCode()
	}

	class ViewHolder(
			view: View,
			adapter: FlexibleAdapter<out IFlexible<*>>
	): FlexibleViewHolder(view, adapter)

	companion object Payload
}
