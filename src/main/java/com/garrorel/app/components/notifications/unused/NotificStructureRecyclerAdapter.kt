/*
 * Shows a mixed notification list in a RecyclerView, using one of three row layouts per item.
 * getItemViewType maps each item's class to a type, onCreateViewHolder inflates the matching
 * layout and holder, and onBindViewHolder recomputes the type for the same position to cast holder
 * and item back. Date and group rows reuse NotificationsRecyclerAdapter's nested holders, and
 * structure rows use StructItemHolder.
 */
package com.garrorel.app.components.notifications.unused

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.garrorel.app.CoralApp
import com.garrorel.app.R

import java.text.SimpleDateFormat
import java.util.Locale

class NotificStructureRecyclerAdapter constructor
    (val data: List<Notification>, val listener: OnProfileClickListener) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val NS__VIEW_TYPE__DATE = 0
        private const val NS__VIEW_TYPE__GROUP = 1
        private const val NS__VIEW_TYPE__STRUCT = 2

    }

    // Only assigned in onCreateViewHolder, and binding reads it to resolve colours, so this
    // adapter must create a holder before any bind.
    lateinit var context: Context

    override fun getItemViewType(position: Int): Int {
        // Anything that is neither a DateNotification nor a StructureItem2 becomes a group row and
        // is later cast to GroupNotification, so the list may hold only these three kinds.
        return when (data[position]) {
            is DateNotification -> NS__VIEW_TYPE__DATE
            is StructureItem2 -> NS__VIEW_TYPE__STRUCT
            else -> NS__VIEW_TYPE__GROUP
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        context = parent.context
        return when (viewType) {
            NS__VIEW_TYPE__DATE -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_item__notification_recycler__date, parent, false)
                NotificationsRecyclerAdapter.DateHolder(view)
            }
            NS__VIEW_TYPE__GROUP -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_item__notification_recycler__group, parent, false)
                NotificationsRecyclerAdapter.GroupHolder(view)
            }
            else -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_item__notification_recycler__big_structure, parent, false)
                StructItemHolder(view)
            }
        }
    }

    override fun getItemCount(): Int = data.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (getItemViewType(position)) {
            NS__VIEW_TYPE__DATE -> {
                // Standalone month name, a comma and the day, in the app's stored locale, with the
                // first letter raised; for example, an English locale gives "March, 5".
                val sdf = SimpleDateFormat("LLLL, d", Locale(CoralApp.instance.storage.localeId))
                (holder as NotificationsRecyclerAdapter.DateHolder).date.text =
                    sdf.format((data[position] as DateNotification).date).capitalize()
            }
            NS__VIEW_TYPE__GROUP -> {
                (holder as NotificationsRecyclerAdapter.GroupHolder).name.text =
                    (data[position] as GroupNotification).group.toUpperCase()
            }
            else -> {
                val item = data[position] as StructureItem2
                with (holder as StructItemHolder) {
                    // item.color is a colour resource id resolved through context, and the image
                    // fields are drawable resource ids.
                    leftLine.setBackgroundColor(ContextCompat.getColor(context, item.color))
                    title.text = item.name
                    description.text = item.message
                    avatar.setImageResource(item.avatar)
                    actionIcon.setImageResource(item.actionIcon)
                    actionBackground.setImageResource(item.actionBackground)
                    // The listener gets no position or item, so every structure row reports the
                    // same click.
                    itemView.setOnClickListener { listener.onProfileClick() }
                }
            }
        }
    }

    interface OnProfileClickListener {
        fun onProfileClick()
    }

}
