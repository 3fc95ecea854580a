/*
 * Shows one rank as a toggleable text entry in a FlexibleAdapter list. Each bind sets the text,
 * styles it from the current isClicked state, and installs a click handler. That handler flips the
 * state, restyles the view, and reports the rank and new state to the listener. The state is kept
 * on the item rather than on the view holder, so a rebound view shows the item's current state.
 */
package com.garrorel.app.components.structure.filter

import android.view.View
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView

import com.garrorel.app.R

import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem
import eu.davidea.flexibleadapter.items.IFlexible
import eu.davidea.viewholders.FlexibleViewHolder

class RankFilterItem(
    val rank: String,
    private val rankItemClickListener: OnRankItemClickListener
) : AbstractFlexibleItem<RankFilterItem.ViewHolder>() {

    interface OnRankItemClickListener {
        fun onRankItemClick(rank: String, isClicked: Boolean)
    }

    /** Is rank clicked or not **/
    var isClicked: Boolean = false

    /**
     * Function for binding view holder
     */
    override fun bindViewHolder(
        adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>,
        holder: ViewHolder,
        position: Int,
        payloads: MutableList<Any>?
    ) {
        val rankItem = holder.itemView.findViewById<TextView>(R.id.rankItem)
        rankItem.text = rank
        rankItem.toggleRankMock()
        // Each bind sets a new listener, which replaces the one left by whichever item was bound
        // to this view before.
        rankItem.setOnClickListener {
            isClicked = !isClicked
            rankItem.toggleRankMock()
            rankItemClickListener.onRankItemClick(rank, isClicked)
        }
    }

    /**
     * Clicked ranks are drawn fully opaque in the clicked colour with the bold font. Unclicked
     * ones use dark grey, the medium font and 40% opacity.
     */
    private fun TextView.toggleRankMock() {
        when (isClicked) {
            true -> {
                this.setTextColor(
                    ResourcesCompat.getColor(
                        resources,
                        R.color.colorClickedRankFilterItem,
                        null
                    )
                )
                this.alpha = 1f
                this.typeface = ResourcesCompat.getFont(this.context, R.font.montserrat_bold)
            }
            false -> {
                this.setTextColor(
                    ResourcesCompat.getColor(
                        resources,
                        R.color.colorPrimaryDarkGrey,
                        null
                    )
                )
                this.alpha = 0.4f
                this.typeface = ResourcesCompat.getFont(this.context, R.font.montserrat_medium)
            }
        }
    }

    /**
     * Equality is decided by comparing hashCode values, so it follows whatever hashCode the item
     * has. Any object that is not a RankFilterItem is unequal.
     */
    override fun equals(other: Any?): Boolean {
        if (other is RankFilterItem) {
            val rankFilterItem = other as RankFilterItem?
            return rankFilterItem.hashCode() == this.hashCode()
        }
        return false
    }

    override fun createViewHolder(
        view: View,
        adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>
    ): ViewHolder {
        return ViewHolder(view, adapter)
    }

    override fun getLayoutRes(): Int {
        return R.layout.item_structure_filter_rank
    }

    class ViewHolder(
        view: View,
        adapter: FlexibleAdapter<out IFlexible<*>>
    ) : FlexibleViewHolder(view, adapter)
}
