/*
 * Shows one rank as a row of a FlexibleAdapter history grid. values maps a numeric key to a
 * status, which is drawn as a coloured circle in the cell whose id name ends with that key. Each
 * bind first clears the images recorded in the holder's rankCells, then fills and records the
 * cells for the current values. equals and hashCode treat items with the same rank and values as
 * equal.
 */
package com.garrorel.app.components.indexes.adapter

import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView

import com.garrorel.app.R
import com.garrorel.app.components.indexes.GoalsListItem.RankHistoryItemType
import com.garrorel.app.models.enums.MemberRank

import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem
import eu.davidea.flexibleadapter.items.IFlexible
import eu.davidea.viewholders.FlexibleViewHolder

class IndexHistoryRankItem(val rank: MemberRank, val values: Map<Int, RankHistoryItemType>) :
    AbstractFlexibleItem<IndexHistoryRankItem.ViewHolder>() {

    override fun getLayoutRes() = R.layout.item_indexes_rank_history

    override fun createViewHolder(
        view: View?,
        adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>?
    ): ViewHolder {
        return ViewHolder(view, adapter)
    }

    /**
     * Cells with no entry in values are left without an image drawn by an earlier bind.
     */
    override fun bindViewHolder(
        adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>?, holder: ViewHolder,
        position: Int, payloads: MutableList<Any?>?
    ) {
        val itemView = holder.itemView
        holder.rankCells.forEach { it.setImageDrawable(null) }
        holder.rankCells.clear()
        itemView.findViewById<TextView>(R.id.tvRankTitle).text = rank.shortTitle

        // Cells are looked up by id name "ivRankCell<key>"; keys without a matching cell are skipped
        for ((month, type) in values) {
            // For month 3, for example, this resolves the id named ivRankCell3 in the app's own
            // package.
            itemView.findViewById<AppCompatImageView?>(
                itemView.resources.getIdentifier(
                    "ivRankCell${month}",
                    "id",
                    itemView.context!!.packageName
                )
            )?.also { imageView ->
                val resId = when (type) {
                    // The when is used as a value, so it must cover every RankHistoryItemType.
                    // Adding a constant requires a matching drawable here.
                    RankHistoryItemType.OPEN -> R.drawable.ic_rank_circle_green
                    RankHistoryItemType.NEW -> R.drawable.ic_rank_circle_blue
                    RankHistoryItemType.CONFIRMED -> R.drawable.ic_rank_circle_grey
                }
                imageView.setImageResource(resId)
                holder.rankCells.add(imageView)
            }
        }
    }

    /**
     * Equality compares both rank and values.
     */
    override fun equals(other: Any?): Boolean {
        return other is IndexHistoryRankItem && other.rank == rank && other.values == values
    }

    /**
     * Must stay in step with equals, which compares rank and values.
     */
    override fun hashCode(): Int {
        return 31 * rank.hashCode() + values.hashCode()
    }

    class ViewHolder(view: View?, adapter: FlexibleAdapter<out IFlexible<*>>?) :
        FlexibleViewHolder(view, adapter) {
        /**
         * Starts empty for each new holder. It is filled during a bind with the cells that were
         * given images and emptied at the start of the next bind.
         */
        val rankCells = mutableListOf<AppCompatImageView>()
    }
}
