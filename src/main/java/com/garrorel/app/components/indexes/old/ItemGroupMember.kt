/*
 * Shows one group member as a row in a FlexibleAdapter list, in one of two forms. The collapsed
 * form shows only a progress bar. The expanded form shows the name, a profile button and a table
 * of rank cells. bindViewHolder reads groupMember.state on every bind, so a row is toggled by
 * changing that state and rebinding. Rows alternate their background colour by adapter position,
 * and equals ties the row's identity to the member name.
 */
package com.garrorel.app.components.indexes.old

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.garrorel.app.R
import com.garrorel.app.components.indexes.GoalsListItem
import com.garrorel.app.extentions.gone
import com.garrorel.app.extentions.visible

import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem
import eu.davidea.flexibleadapter.items.IFlexible
import eu.davidea.viewholders.FlexibleViewHolder

import me.zhanghai.android.materialprogressbar.MaterialProgressBar

class ItemGroupMember(var groupMember: BonusGroupMember) :
    AbstractFlexibleItem<ItemGroupMember.ViewHolder>() {

    override fun bindViewHolder(
        adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>?,
        holder: ViewHolder, position: Int, payloads: MutableList<Any>?
    ) {
        with(holder.itemView) {

            // Alternate white and grey row backgrounds
            setBackgroundColor(if (position % 2 == 0) Color.WHITE else Color.parseColor("#F9F9F9"))

            // Each branch sets visibility on the same five views that the other branch touches, so
            // a recycled holder shows only the current form.
            when (groupMember.state) {
                GroupMemberState.COLLAPSED -> {
                    findViewById<MaterialProgressBar>(R.id.progress).visible()
                    findViewById<MaterialProgressBar>(R.id.progress).progress =
                        groupMember.progress
                    findViewById<ConstraintLayout>(R.id.table).gone()
                    findViewById<ImageView>(R.id.goToProfile).gone()
                    findViewById<TextView>(R.id.name).gone()
                    findViewById<View>(R.id.separator0).visible()
                }
                GroupMemberState.EXPANDED -> {
                    findViewById<View>(R.id.separator0).gone()
                    findViewById<TextView>(R.id.name).visible()
                    findViewById<MaterialProgressBar>(R.id.progress).gone()
                    findViewById<ConstraintLayout>(R.id.table).visible()
                    findViewById<ImageView>(R.id.goToProfile).visible()
                    findViewById<TextView>(R.id.name).text = groupMember.name

                    // The rank cells are fixed here: cells 1 to 3 are drawn filled and cell 4 as
                    // an outline, whatever groupMember holds.
                    listOf(
                        1 to GoalsListItem.RankBonusItemType.COMPLETED,
                        2 to GoalsListItem.RankBonusItemType.COMPLETED,
                        3 to GoalsListItem.RankBonusItemType.COMPLETED,
                        4 to GoalsListItem.RankBonusItemType.NOT_COMPLETED
                    ).forEach {
                        // This position is the cell index from the pair, and it shadows the
                        // adapter position used for the background colour above.
                        val position = it.first
                        val type = it.second
                        // The view id is looked up by name, so cell 2 resolves ivBonusRankCell_1_2
                        // in the app package. The ?. call below skips any cell whose view is not
                        // found.
                        val ivBonusLevel =
                            findViewById<AppCompatImageView>(
                                resources.getIdentifier(
                                    "ivBonusRankCell_1_$position",
                                    "id",
                                    context!!.packageName
                                )
                            )
                        ivBonusLevel?.setImageResource(
                            when (type) {
                                GoalsListItem.RankBonusItemType.NOT_COMPLETED -> {
                                    R.drawable.ic_rank_circle_green_stroke
                                }
                                GoalsListItem.RankBonusItemType.COMPLETED -> {
                                    R.drawable.ic_rank_circle_green
                                }
                            }
                        )
                    }
                }
            }
        }
    }

    override fun equals(other: Any?): Boolean {
        return if (other is ItemGroupMember) {
            // Two rows with the same name compare equal even when their progress or state differ.
            other.groupMember.name == groupMember.name
        } else false
    }

    override fun createViewHolder(
        view: View?,
        adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>?
    ): ViewHolder {
        return ViewHolder(view, adapter)
    }

    override fun getLayoutRes(): Int = R.layout.item_my_group

    class ViewHolder(view: View?, adapter: FlexibleAdapter<out IFlexible<*>>?) :
        FlexibleViewHolder(view, adapter)

}
