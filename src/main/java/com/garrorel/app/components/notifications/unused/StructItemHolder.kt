/*
 * Holds the six views of a structure row, looked up once per holder so that binding does no
 * searching; NotificStructureRecyclerAdapter fills them. Each id must exist in the inflated
 * layout, because a missing view fails the non-null property during construction.
 */
package com.garrorel.app.components.notifications.unused

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.garrorel.app.R

import de.hdodenhof.circleimageview.CircleImageView

class StructItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val leftLine: View = itemView.findViewById(R.id.v_notificationItemHeight_label)
    val title: TextView = itemView.findViewById(R.id.tv_notificationItemHeight_title)
    val description: TextView = itemView.findViewById(R.id.tv_notificationItemHeight_description)
    val avatar: CircleImageView = itemView.findViewById(R.id.civ_notificationItemHeight_avatar)
    val actionIcon: ImageView = itemView.findViewById(R.id.iv_notificationItemHeight_icon)
    val actionBackground: CircleImageView = itemView.findViewById(R.id.civ_notificationItemHeight_actionBg)

}
