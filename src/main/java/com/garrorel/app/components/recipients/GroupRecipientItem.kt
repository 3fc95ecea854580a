/*
 * Adapter item for one group recipient in a FlexibleAdapter list. It keeps checked and progress
 * state in mutable fields and applies them each time the row is bound. bindViewHolder formats the
 * display name from a string resource, styles the name and separator by isChecked, and shows a
 * progress bar in place of the check icon while isProgress is set. equals and hashCode depend only
 * on groupRecipient, so two items for the same recipient count as equal whatever their checked or
 * progress state.
 */
package com.garrorel.app.components.recipients

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView

import com.garrorel.app.R
import com.garrorel.app.extentions.toggleVisibility
import com.garrorel.app.extentions.toggleVisibilityWithGone
import com.garrorel.app.models.data.recipients.GroupRecipient

import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.items.AbstractExpandableItem
import eu.davidea.flexibleadapter.items.IFlexible
import eu.davidea.viewholders.ExpandableViewHolder

class GroupRecipientItem(
    val groupRecipient: GroupRecipient
) : AbstractExpandableItem<GroupRecipientItem.ViewHolder, GroupRecipientItem>() {

    /**
     * Written during bindViewHolder, so it stays empty until the item has been bound at least
     * once.
     */
    var groupRecipientFullName: String = ""

    /**
     * Read only in bindViewHolder, so changes to this or isProgress appear on screen only after
     * the row is bound again.
     */
    var isChecked = false

    var isProgress = false

    override fun bindViewHolder(
        adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>?,
        holder: ViewHolder,
        position: Int,
        payloads: MutableList<Any?>?
    ) {
        holder.itemView.apply {
            // Format arguments go in the order last name, name, member id, and must match the
            // placeholders in group_recipient_item_text.
            groupRecipientFullName = resources.getString(
                R.string.group_recipient_item_text,
                groupRecipient.lastName, groupRecipient.name, groupRecipient.memberId
            )
            findViewById<TextView>(R.id.tvRecipientName).apply {
                text = groupRecipientFullName
                toggleTextStyle(isChecked)
            }
            // Sets the check icon from isChecked, but the isProgress branch below then sets it
            // again and decides its final visibility.
            findViewById<ImageView>(R.id.ivRecipientCheck).toggleVisibility(isChecked)
            findViewById<View>(R.id.separator).toggleBackgroundColor(isChecked)

            if (isProgress) {
                // While in progress the check icon is hidden even for a checked item, and the
                // progress bar is shown instead.
                findViewById<ImageView>(R.id.ivRecipientCheck).toggleVisibility(false)
                findViewById<ProgressBar>(R.id.recipientProgressBar).toggleVisibilityWithGone(
                    true
                )
            } else {
                // Outside progress the icon follows isChecked again, and the progress bar is
                // hidden.
                findViewById<ImageView>(R.id.ivRecipientCheck).toggleVisibility(isChecked)
                findViewById<ProgressBar>(R.id.recipientProgressBar).toggleVisibilityWithGone(
                    false
                )
            }
        }
    }

    override fun createViewHolder(
        view: View?,
        adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>?
    ): ViewHolder {
        return ViewHolder(view, adapter)
    }

    /**
     * Only the recipient is compared, so a toggled isChecked or isProgress does not make an item
     * unequal to its earlier self.
     */
    override fun equals(other: Any?): Boolean {
        if (other is GroupRecipientItem) {
            return groupRecipient == other.groupRecipient
        }
        return false
    }

    override fun hashCode(): Int {
        return groupRecipient.hashCode()
    }

    override fun getLayoutRes(): Int {
        return R.layout.item_group_recipient
    }

    class ViewHolder(
        view: View?,
        adapter: FlexibleAdapter<out IFlexible<*>>?
    ) : ExpandableViewHolder(
        view, adapter, true
    )

    /**
     * A checked row's separator uses leadInfoStateBg; an unchecked one uses
     * colorStructureListItemRankIdentifier.
     */
    private fun View.toggleBackgroundColor(isChecked: Boolean) {
        this.setBackgroundColor(
            ResourcesCompat.getColor(
                this.resources,
                if (isChecked) R.color.leadInfoStateBg else R.color.colorStructureListItemRankIdentifier,
                null
            )
        )
    }

    /**
     * Changes both colour and font with the state: a checked row gets leadInfoStateBg with Roboto
     * medium, and an unchecked one gets dark grey with Roboto regular.
     */
    private fun TextView.toggleTextStyle(isChecked: Boolean) {
        this.setTextColor(
            ResourcesCompat.getColor(
                resources,
                if (isChecked) R.color.leadInfoStateBg else R.color.colorPrimaryDarkGrey,
                null
            )
        )
        this.typeface =
            ResourcesCompat.getFont(context, if (isChecked) R.font.roboto_medium else R.font.roboto_regular)
    }

}
