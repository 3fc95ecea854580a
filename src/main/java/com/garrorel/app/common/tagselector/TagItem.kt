/*
 * Shows one tag as a row in a FlexibleAdapter list, with a mutable checked flag that each bind
 * copies onto the row.
 */
package com.garrorel.app.common.tagselector

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.garrorel.app.R
import com.garrorel.app.extentions.gone
import com.garrorel.app.extentions.visible
import com.garrorel.app.models.data.Tag
import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem
import eu.davidea.flexibleadapter.items.IFlexible
import eu.davidea.viewholders.FlexibleViewHolder
import kotlinx.android.synthetic.main.item_tag.view.*

class TagItem(
    val tag: Tag,
    var checked: Boolean
) : AbstractFlexibleItem<TagItem.ViewHolder>() {

    override fun bindViewHolder(
        adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>,
        holder: ViewHolder,
        position: Int,
        payloads: MutableList<Any>?
    ) {
        // Checked is read only here, so after changing it the row shows the new state only once
        // the adapter binds it again.
        with(holder.itemView) {
            // Setting the activated state lets state-based drawables in the row follow the checked
            // flag.
            this.isActivated = checked
            if (checked) {
                selected.gone()
            } else if (!checked) {
                selected.visible()
            }
            // The qualifier is needed because inside with(itemView) a bare tag would resolve to
            // the View's own tag property.
            tagText.text = this@TagItem.tag.name
        }
    }

    override fun equals(other: Any?): Boolean {
        // Only the tag is compared, so two items with the same tag are equal whatever their
        // checked state.
        return other is TagItem && other.tag == this.tag
    }

    override fun getLayoutRes(): Int = R.layout.item_tag

    override fun createViewHolder(
        view: View?,
        adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>?
    ): ViewHolder {
        return ViewHolder(view, adapter)
    }

    class ViewHolder(view: View?, adapter: FlexibleAdapter<out IFlexible<*>>?) :
        FlexibleViewHolder(view, adapter)
}
