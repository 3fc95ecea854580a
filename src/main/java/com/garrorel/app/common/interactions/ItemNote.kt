package com.garrorel.app.common.interactions

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.garrorel.app.CoralApp
import com.garrorel.app.R
import com.garrorel.app.extentions.setImageUrlWithGlide
import com.garrorel.app.models.data.LeadInteraction
import com.garrorel.app.models.data.Profile
import de.hdodenhof.circleimageview.CircleImageView
import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem
import eu.davidea.flexibleadapter.items.IFlexible
import eu.davidea.viewholders.FlexibleViewHolder
import kotlinx.android.synthetic.main.item_note.view.*
import java.text.SimpleDateFormat
import java.util.Locale

class ItemNote(
    val interaction: LeadInteraction,
    val profile: Profile
) : AbstractFlexibleItem<ItemNote.ViewHolder>() {

    companion object {
        /**
         * Shared by every item. The locale is read from storage once, when the class is first
         * used, so a later change to localeId does not reach this formatter. Only ASCII letters
         * are pattern letters, so "в" prints as is. "HH" counts hours 0–23, so 00:30 shows as
         * 00:30.
         */
        val dateFormatter = SimpleDateFormat(
            "dd MMMM в HH:mm",
            Locale(CoralApp.instance.storage.localeId)
        )
    }

    override fun bindViewHolder(
        adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>?,
        holder: ViewHolder,
        position: Int,
        payloads: MutableList<Any>?
    ) {
        with(holder.itemView) {
            tvNote.text = interaction.content
            timestamp.text = interaction.date?.let { dateFormatter.format(it) }.orEmpty()
            avatar.run {
                findViewById<ImageView>(R.id.ivBackground).background =
                    ContextCompat.getDrawable(context, profile.avatarBackground)
                findViewById<TextView>(R.id.tvLetters).text =
                    profile.nameLast.firstOrNull()?.toString().orEmpty()
                findViewById<TextView>(R.id.tvLetters).textSize = 11f
                findViewById<CircleImageView>(R.id.ivImage).setImageUrlWithGlide(profile.avatar)
            }
        }
    }

    override fun equals(other: Any?): Boolean {
        // Equality follows the interaction's hash, which keeps equals consistent with hashCode.
        return other is ItemNote && other.hashCode() == this.hashCode()
    }

    override fun getLayoutRes(): Int = R.layout.item_note

    override fun createViewHolder(
        view: View,
        adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>?
    ): ViewHolder {
        // The avatar is set on each bind, so a recycled holder shows the current profile.
        return ViewHolder(view, adapter)
    }

    override fun hashCode(): Int {
        return interaction.hashCode()
    }

    class ViewHolder(view: View?, adapter: FlexibleAdapter<out IFlexible<*>>?) :
        FlexibleViewHolder(view, adapter)
}
