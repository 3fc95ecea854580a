/*
 * Binds a horizontal row of goals, each with a name, a percent text and a progress bar.
 * onBindViewHolder chooses one of two looks from the item's percent. A click reports the bound
 * position to the single listener set through setOnGoalClickListener.
 */
package com.garrorel.app.components.indexes.old

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.garrorel.app.R
import com.garrorel.app.components.indexes.GoalsListItem
import com.garrorel.app.extentions.getResByIdentifier
import com.garrorel.app.extentions.gone
import com.garrorel.app.extentions.invisible
import com.garrorel.app.extentions.setWidthPercent
import com.garrorel.app.extentions.visible

class GoalsHorizontalListAdapter(var items: List<GoalsListItem>) :
    RecyclerView.Adapter<GoalsHorizontalListHolder>() {

    /**
     * Stays null until set, and clicks before then do nothing; each new set replaces the previous
     * listener.
     */
    private var onGoalClickListener: OnGoalClickListener? = null

    fun setOnGoalClickListener(body: (Int) -> Unit) {
        onGoalClickListener = object : OnGoalClickListener {
            override fun onGoalClicked(position: Int) {
                body(position)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GoalsHorizontalListHolder {
        val inflater = LayoutInflater.from(parent.context)
        val bonusView = inflater.inflate(
            R.layout.item_performance_goal,
            parent,
            false
        )
        return GoalsHorizontalListHolder(bonusView)

    }

    override fun getItemCount(): Int = items.size
    /**
     * Returns null only when the list is empty; otherwise the position must be a valid index.
     */
    fun getItem(position: Int): GoalsListItem? = if (itemCount > 0) items[position] else null

    override fun onBindViewHolder(holder: GoalsHorizontalListHolder, position: Int) {
        val item = items[position]
        holder.tvGoalName.text = item.name
        holder.tvProgressPercent.text = item.percentString

        // The item's percent must be non-null. Below 1.0, for example 0.45 at position 2, the bar
        // uses drawable gradient_goals_item_2 and 0.45 goes to setWidthPercent for lineProgress.
        // At 1.0 or above the caption shows instead, the bars turn invisible but keep their space,
        // and the percent text fades to 0.2.
        if (item.percent!! < 1.0F) {
            holder.lineProgress.setBackgroundResource(
                holder.lineProgress.getResByIdentifier(
                    "gradient_goals_item_$position",
                    "drawable"
                )
            )
            holder.clRoot.setWidthPercent(
                R.id.lineProgress,
                item.percent
            )
            holder.tv100PercentCaption.gone()
            holder.lineProgress.visible()
            holder.lineLightGrey.visible()
            holder.tvProgressPercent.alpha = 1.0f

        } else {
            holder.tv100PercentCaption.visible()
            holder.lineProgress.invisible()
            holder.lineLightGrey.invisible()
            holder.tvProgressPercent.alpha = 0.2f
        }

        // The position is captured at bind time, so a click reports the index from the item's
        // latest bind.
        holder.itemView.setOnClickListener {
            onGoalClickListener?.onGoalClicked(position)
        }
    }
}
