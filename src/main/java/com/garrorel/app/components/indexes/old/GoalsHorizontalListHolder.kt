/*
 * Looks up the views of one inflated goal item once. The adapter's binds then reuse these
 * references instead of searching the item layout again each time an item is shown.
 */
package com.garrorel.app.components.indexes.old

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.garrorel.app.R

class GoalsHorizontalListHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val ivArrow = itemView.findViewById<AppCompatImageView>(R.id.ivArrow)
    val clRoot = itemView.findViewById<ConstraintLayout>(R.id.clRoot)
    val lineProgress: View = itemView.findViewById(R.id.lineProgress)
    val tvProgressPercent: TextView = itemView.findViewById(R.id.tvProgressPercent)
    val tvGoalName: TextView = itemView.findViewById(R.id.tvGoalName)
    val lineLightGrey: View = itemView.findViewById(R.id.lineLightGrey)
    val tv100PercentCaption: TextView = itemView.findViewById(R.id.tv100PercentCaption)
}
