/*
 * Shows a list of goals as RecyclerView rows inflated from item_performance_goal, with each row's
 * views held by a GoalsHorizontalListHolder. setOnGoalClickListener wraps a lambda in an
 * OnGoalClickListener, and each bound row calls it with its position when clicked. A row below
 * full progress gets a gradient bar picked by its position, and a complete row shows a caption
 * instead.
 */
package com.garrorel.app.components.indexes.adapter

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.garrorel.app.R
import com.garrorel.app.components.indexes.GoalsListItem
import com.garrorel.app.extentions.gone
import com.garrorel.app.extentions.getResByIdentifier
import com.garrorel.app.extentions.invisible
import com.garrorel.app.extentions.setWidthPercent
import com.garrorel.app.extentions.visible

class GoalsHorizontalListAdapter(var items: List<GoalsListItem>) :
    RecyclerView.Adapter<GoalsHorizontalListHolder>() {

    private var onGoalClickListener: OnGoalClickListener? = null

    /**
     * This replaces any earlier listener. Rows bound before the call still reach the new one,
     * because the click handler reads the field when the click happens.
     */
    fun setOnGoalClickListener(body: (Int) -> Unit) {
        onGoalClickListener = object : OnGoalClickListener {
            override fun onGoalClicked(position: Int) {
                body(position)
            }
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GoalsHorizontalListHolder {
        return GoalsHorizontalListHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_performance_goal, parent, false
            )
        )
    }

    override fun getItemCount() = items.size

    /**
     * Returns null only when the list is empty. Otherwise position is used directly as an index
     * into items.
     */
    fun getItem(position: Int): GoalsListItem? {
        return if (itemCount > 0)
            items[position]
        else null
    }

    override fun onBindViewHolder(holder: GoalsHorizontalListHolder, position: Int) {
        val item = items[position]

        holder.tvGoalName.text = item.name
        holder.tvProgressPercent.text = item.percentString

        // percent must be non-null, since the !! throws otherwise. For example, 0.45 takes the
        // progress branch and 1.0 takes the completed branch. Each branch resets the visibility
        // and alpha the other branch changes, because holders are reused across positions.
        if (item.percent!! < 1f) {
            // Each position has its own gradient drawable, looked up by name
            holder.lineProgress.setBackgroundResource(
                holder.lineProgress.getResByIdentifier(
                    "gradient_goals_item_$position",
                    "drawable"
                )
            )
            holder.clRoot.setWidthPercent(R.id.lineProgress, item.percent)

            holder.lineProgress.visible()
            holder.lineLightGrey.visible()
            holder.tv100PercentCaption.gone()
            holder.tvProgressPercent.alpha = 1f
        } else {
            holder.tv100PercentCaption.visible()
            holder.lineProgress.invisible()
            holder.lineLightGrey.invisible()
            holder.tvProgressPercent.alpha = 0.2f
        }

        holder.itemView.setOnClickListener {
            onGoalClickListener?.onGoalClicked(position)
        }
    }
}
