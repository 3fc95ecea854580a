/*
 * Holds the views of one goal row. They are looked up once by id from the inflated item view when
 * the holder is created, so GoalsHorizontalListAdapter can set them on every bind without
 * searching the layout again.
 */
package com.garrorel.app.components.indexes.adapter

import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.garrorel.app.R

class GoalsHorizontalListHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    val ivArrow = itemView.findViewById<AppCompatImageView>(R.id.ivArrow)
    val clRoot = itemView.findViewById<ConstraintLayout>(R.id.clRoot)
    val lineProgress = itemView.findViewById<View>(R.id.lineProgress)
    val tvProgressPercent = itemView.findViewById<TextView>(R.id.tvProgressPercent)
    val tvGoalName = itemView.findViewById<TextView>(R.id.tvGoalName)
    val lineLightGrey = itemView.findViewById<View>(R.id.lineLightGrey)
    val tv100PercentCaption = itemView.findViewById<TextView>(R.id.tv100PercentCaption)
}
