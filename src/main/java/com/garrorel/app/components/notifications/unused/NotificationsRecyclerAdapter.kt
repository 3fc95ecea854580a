/*
 * Backs a RecyclerView list of notification rows: headers for dates and groups, individual
 * notification items, grouped structure cards and an optional footer with load buttons. Callers
 * pass a list to setData or updateData, and both run morphStructure before refreshing the whole
 * list. That step pulls every StructureNotification out of startData, groups them by action, and
 * appends one StructureGroup per action. getItemViewType maps each element's class to a view type,
 * and onCreateViewHolder and onBindViewHolder build and fill the matching holder. Swipe-to-dismiss
 * handlers edit startData in place and send fine-grained notifications, while taps are routed to
 * the ClickListener that the host sets.
 */
package com.garrorel.app.components.notifications.unused

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.chauthai.swipereveallayout.SwipeRevealLayout
import com.garrorel.app.CoralApp
import com.garrorel.app.R
import com.garrorel.app.extentions.invisible
import com.garrorel.app.extentions.visible
import top.defaults.drawabletoolbox.DrawableBuilder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * startData must be set through setData before the list is laid out or updateData is called. Until
 * then, both the lateinit list and listener are unset.
 */
class NotificationsRecyclerAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Each position maps one-to-one to an index here. The only exception is the extra footer
     * position at startData.size, which exists only when hasEnd is false.
     */
    lateinit var startData: MutableList<Notification>
    /**
     * When false, getItemCount adds one row past the data, and that row renders as the TYPE_LAST
     * footer with load buttons.
     */
    var hasEnd = true

    /**
     * Replaces the whole list with a mutable copy, so later swipe removals don't touch the
     * caller's list. It then regroups structure notifications and redraws everything.
     */
    fun setData(data: List<Notification>, hasEnd: Boolean = true) {
        this.hasEnd = hasEnd
        startData = data.toMutableList()
        morphStructure()
        notifyDataSetChanged()
    }

    /**
     * Appends to the existing list and regroups the combined list. It needs setData to have run
     * first, because startData is lateinit.
     */
    fun updateData(data: List<Notification>, hasEnd: Boolean = true) {
        this.hasEnd = hasEnd
        startData.addAll(data)
        morphStructure()
        notifyDataSetChanged()
    }

    /**
     * Must be assigned through setClickListener before any bound row is tapped, because the click
     * lambdas read it without a check.
     */
    lateinit var listener: ClickListener

    fun setClickListener(replacer: ClickListener) {
        listener = replacer
    }

    /**
     * Each view type gets its own layout and holder. TYPE_STRUCTURE_GROUP has no branch of its own
     * and is served by the else branch.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_DATE -> {
                DateHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.list_item__notification_recycler__date, parent, false)
                )
            }
            TYPE_GROUP -> {
                GroupHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.list_item__notification_recycler__group, parent, false)
                )
            }
            TYPE_STRUCTURE_ITEM -> {
                StructureItemHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(
                            R.layout.list_item__notification_recycler__big_structure,
                            parent,
                            false
                        )
                )
            }
            TYPE_NEW_ORDER -> {
                OrdersHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.list_item__notifications__new_order, parent, false)
                )
            }
            TYPE_HEIGHT -> {
                HeightHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.list_item__notification_recycler__big_item, parent, false)
                )
            }
            // The footer holder gets an inline listener that shows a toast for each interval.
            // onBindViewHolder later replaces the click handlers wired in its init block.
            TYPE_LAST -> BottomHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_item__notifications__bottom_holder, parent, false),
                object : BottomHolder.ClickListener {
                    override fun onClick1() {
                        Toast.makeText(
                            parent.context,
                            CoralApp.instance.getString(R.string.list_item_notif_btm_holder_last_week),
                            Toast.LENGTH_SHORT
                        ).show()
                    }

                    override fun onClick2() {
                        Toast.makeText(
                            parent.context,
                            CoralApp.instance.getString(R.string.list_item_notif_btm_holder_last_30_days),
                            Toast.LENGTH_SHORT
                        ).show()
                    }

                    override fun onClick3() {
                        Toast.makeText(
                            parent.context,
                            CoralApp.instance.getString(R.string.list_item_notif_btm_holder_last_90_days),
                            Toast.LENGTH_SHORT
                        ).show()
                    }

                    override fun onClick4() {
                        Toast.makeText(
                            parent.context,
                            CoralApp.instance.getString(R.string.list_item_notif_btm_holder_last_year),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            )
            else -> {
                // Reached for TYPE_STRUCTURE_GROUP and for any other type value that the branches
                // above don't list.
                StructureGroupHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.list_item__notifications__structure, parent, false)
                )
            }
        }
    }

    /**
     * With three data items and hasEnd false, this returns 4, and position 3 becomes the footer.
     */
    override fun getItemCount(): Int {
        return if (hasEnd) startData.size else {
            startData.size + 1
        }
    }

    /**
     * Views are recycled, so each branch resets the state it changes, such as visibility, swipe
     * position and click handlers, rather than relying on the holder's old values.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (getItemViewType(position)) {
            TYPE_LAST -> {
                val bottomHolder = holder as BottomHolder
                // These calls replace the toast handlers set in BottomHolder's init, so taps on a
                // bound footer go to the adapter's listener instead.
                bottomHolder.lastWeek.setOnClickListener { listener.onLoadWeek() }
                bottomHolder.last30days.setOnClickListener { listener.onLoad30Days() }
                bottomHolder.chooseInterval.setOnClickListener { listener.onLoadInterval() }
            }
            TYPE_DATE -> {
                val data = startData[position] as DateNotification
                val dateHolder = holder as DateHolder
                // The pattern gives the standalone month name and the day of the month, in the
                // locale stored in app storage. capitalize then upper-cases the first letter,
                // since some locales return month names in lower case.
                val day = SimpleDateFormat(
                    "LLLL, d",
                    Locale(CoralApp.instance.storage.localeId)
                ).format(data.date).capitalize()
                dateHolder.date.text = day
            }
            TYPE_GROUP -> {
                val data = startData[position] as GroupNotification
                val groupHolder = holder as GroupHolder
                // Group headers are shown upper-cased, whatever case the stored group name has.
                groupHolder.name.text = data.group.toUpperCase()
            }
            TYPE_STRUCTURE_ITEM -> {
                val data = startData[position] as StructureItem
                val structureItemHolder = holder as StructureItemHolder
                structureItemHolder.name.text = data.name
                structureItemHolder.message.text = data.message
                structureItemHolder.actionIcon.setImageDrawable(data.actionIcon)
                structureItemHolder.avatar.setImageDrawable(data.avatar)
                structureItemHolder.colorLine.setBackgroundColor(data.color)
                // The accent colour is used twice: as a flat background for the side line and as
                // an oval drawable behind the action icon.
                structureItemHolder.colorCircle.background = DrawableBuilder()
                    .oval()
                    .solidColor(data.color)
                    .build()
            }
            TYPE_NEW_ORDER -> {
                val ordersHolder = holder as OrdersHolder
                visible(ordersHolder.viewToSwipe)
                ordersHolder.newOrdersCount.text = 5.toString()
                // Snaps a recycled row back to its closed state without animation, so a row that
                // was swiped earlier doesn't show up already open.
                ordersHolder.swipeLayout.close(false)
                ordersHolder.viewToSwipe.setOnClickListener {
                    val pos = ordersHolder.adapterPosition
                    // adapterPosition is NO_POSITION while the row is being removed or the list is
                    // being rebuilt, so the tap is ignored then.
                    if (pos == RecyclerView.NO_POSITION) return@setOnClickListener

                    // Drop the header too when the item is the only one under it
                    if (pos == startData.size - 1 && (startData[pos - 1] is GroupNotification || startData[pos - 1] is DateNotification)
                    ) {
                        // The list shifts after the first removal, so index pos - 1 is used twice.
                        // For [Date, Group, Item] with pos 2, this removes Group and then Item,
                        // and reports the range 1..2, leaving Date in place.
                        startData.removeAt(pos - 1)
                        startData.removeAt(pos - 1)
                        notifyItemRangeRemoved(pos - 1, 2)
                    } else if ((startData[pos - 1] is GroupNotification || startData[pos - 1] is DateNotification) &&
                        (startData[pos + 1] is GroupNotification || startData[pos + 1] is DateNotification || startData[pos + 1] is StructureGroup)
                    ) {
                        // This branch covers an item that sits between a header and another header
                        // or a structure group. The header has nothing left under it, so the
                        // header and the item go together.
                        startData.removeAt(pos - 1)
                        startData.removeAt(pos - 1)
                        notifyItemRangeRemoved(pos - 1, 2)
                    } else {
                        // Other rows remain under the same header, so only this row goes.
                        startData.removeAt(pos)
                        notifyItemRemoved(pos)
                    }
                }
            }
            TYPE_HEIGHT -> {
                // Uses the same reset-on-bind and swipe-removal scheme as the new-order row above,
                // with the header-pruning rules repeated for this row type.
                val data = startData[position] as HeinghtNotification
                val heightHolder = holder as HeightHolder
                visible(heightHolder.caption)
                heightHolder.caption.setBackgroundColor(data.color)
                heightHolder.leftLineFake.setBackgroundColor(data.color)
                // Closes the swipe layout without animation, so recycled rows don't keep an
                // earlier swipe position.
                heightHolder.swipeLayout.close(false)
                heightHolder.caption.setOnClickListener {
                    val pos = heightHolder.adapterPosition
                    if (pos == RecyclerView.NO_POSITION) return@setOnClickListener

                    // Drop the header too when the item is the only one under it
                    if (pos == startData.size - 1 && (startData[pos - 1] is GroupNotification || startData[pos - 1] is DateNotification)
                    ) {
                        startData.removeAt(pos - 1)
                        startData.removeAt(pos - 1)
                        notifyItemRangeRemoved(pos - 1, 2)
                    } else if ((startData[pos - 1] is GroupNotification || startData[pos - 1] is DateNotification) &&
                        (startData[pos + 1] is GroupNotification || startData[pos + 1] is DateNotification || startData[pos + 1] is StructureGroup)
                    ) {
                        startData.removeAt(pos - 1)
                        startData.removeAt(pos - 1)
                        notifyItemRangeRemoved(pos - 1, 2)
                    } else {
                        startData.removeAt(pos)
                        notifyItemRemoved(pos)
                    }
                }
                heightHolder.title.text = data.title
                heightHolder.icon.setImageDrawable(data.icon)
                heightHolder.description.text = data.description
                heightHolder.content.setOnClickListener {

                    // The row's colour decides which callback fires. Rows whose colour equals this
                    // one open the performance screen, and all others open the structure screen.
                    if (data.color == Color.parseColor("#FED76D")) {
                        listener.onOpenPerformanceClick()
                    } else {
                        listener.onOpenStructureClick()
                    }
                }
            }
            TYPE_STRUCTURE_GROUP -> {
                val data = startData[position] as StructureGroup
                val structureGroupHolder = holder as StructureGroupHolder
                // Every element of smallNotif is cast to StructureItem2, so a structure group is
                // expected to hold only that type.
                val filteredDataSmall = data.smallNotif.map { notification ->
                    notification as StructureItem2
                }
                // One to three entries show that many avatars. Larger groups show two avatars plus
                // a counter. With five entries, the first two avatars appear, the third is hidden,
                // and the circle reads 3.
                when (data.smallNotif.size) {
                    1 -> {
                        structureGroupHolder.firstAvatar.setImageResource(filteredDataSmall[0].avatar)
                        invisible(structureGroupHolder.secondAvatar)
                        invisible(structureGroupHolder.thirdAvatar)
                        invisible(structureGroupHolder.circleMore)
                    }
                    2 -> {
                        structureGroupHolder.firstAvatar.setImageResource(filteredDataSmall[0].avatar)
                        structureGroupHolder.secondAvatar.setImageResource(filteredDataSmall[1].avatar)
                        visible(structureGroupHolder.secondAvatar)
                        invisible(structureGroupHolder.thirdAvatar)
                        invisible(structureGroupHolder.circleMore)
                    }
                    3 -> {
                        structureGroupHolder.firstAvatar.setImageResource(filteredDataSmall[0].avatar)
                        structureGroupHolder.secondAvatar.setImageResource(filteredDataSmall[1].avatar)
                        structureGroupHolder.thirdAvatar.setImageResource(filteredDataSmall[2].avatar)
                        visible(structureGroupHolder.secondAvatar)
                        visible(structureGroupHolder.thirdAvatar)
                        invisible(structureGroupHolder.circleMore)
                    }
                    else -> {
                        // The count shown excludes the two avatars already drawn, so the counter
                        // holds the entries that are not pictured.
                        structureGroupHolder.firstAvatar.setImageResource(filteredDataSmall[0].avatar)
                        structureGroupHolder.secondAvatar.setImageResource(filteredDataSmall[1].avatar)
                        visible(structureGroupHolder.secondAvatar)
                        invisible(structureGroupHolder.thirdAvatar)
                        structureGroupHolder.moreNotifications.text =
                            (data.smallNotif.size - 2).toString()
                        visible(structureGroupHolder.circleMore)
                    }
                }
                structureGroupHolder.title.text = data.type.title
                // A tap hands the listener a detail list built as a date header, then a group
                // header with the filter title, then the group's items, all in the shape this
                // adapter itself renders.
                structureGroupHolder.setOnClickListener {
                    val list = arrayListOf<Notification>(
                        DateNotification(data.date),
                        GroupNotification(
                            data.date,
                            CoralApp.instance.getString(R.string.item_structure_filter_title)
                        )
                    )
                    list.addAll(filteredDataSmall)
                    listener.onClick(list)
                }
            }
        }
    }

    /**
     * Runs after every data change, so startData never keeps loose structure notifications once a
     * refresh has happened.
     */
    private fun morphStructure() {
        metamorphData()
    }

    /**
     * Groups structure notifications by action in three passes. The first collects them, the
     * second records each distinct action in first-seen order, and the third buckets the items
     * under their action.
     */
    private fun metamorphData() {
        val data: ArrayList<StructureNotification> = arrayListOf()
        startData.forEach {
            if (it is StructureNotification) {
                data.add(it)
            }
        }
        // Uses a list rather than a set, so contains keeps each action only once in the order it
        // first appears.
        val filteredTypes: ArrayList<StructureNotification.Type> = arrayListOf()
        data.forEach {
            if (!filteredTypes.contains(it.action)) {
                filteredTypes.add(it.action)
            }
        }
        // Each bucket starts empty and gets the items whose action matches the key. Every key
        // comes from the data, so each bucket ends up with at least one item.
        val filteredData: HashMap<StructureNotification.Type, ArrayList<StructureNotification>> = hashMapOf()
        filteredTypes.forEach {
            filteredData[it] = arrayListOf()
            data.forEach { item ->
                if (item.action == it) {
                    filteredData[it]!!.add(item)
                }
            }
        }
        // Removes the loose structure notifications. Everything else keeps its relative order.
        startData = startData.filter { it !is StructureNotification }.toMutableList()
        // One StructureGroup per action is appended after all other rows, stamped with the current
        // time. The groups follow the HashMap's iteration order, not the first-seen order built
        // above.
        filteredData.forEach {
            val newItem: Notification =
                StructureGroup(Calendar.getInstance().time, it.key, it.value)
            startData.add(newItem)
        }
    }

    /**
     * Checks the footer position first, so that startData is never indexed at startData.size.
     */
    override fun getItemViewType(position: Int): Int {
        // This position only exists when hasEnd is false, because getItemCount adds it only then.
        if (position == startData.size) return TYPE_LAST
        return when (startData[position]) {
            is DateNotification -> TYPE_DATE
            is StructureItem -> TYPE_STRUCTURE_ITEM
            is OrdersNotification -> TYPE_NEW_ORDER
            is HeinghtNotification -> TYPE_HEIGHT
            is GroupNotification -> TYPE_GROUP
            is StructureGroup -> TYPE_STRUCTURE_GROUP
            else -> TYPE_LAST
        }
    }

    /**
     * Every method has an empty default, so a host overrides only the events it cares about.
     */
    interface ClickListener {
        fun onLoadWeek() {}
        fun onLoad30Days() {}
        fun onLoadInterval() {}

        fun onOpenStructureClick() {}
        fun onOpenPerformanceClick() {}
        fun onClick(list: List<Notification>) {}
    }

    /**
     * TYPE_LAST also covers any element whose class isn't matched in getItemViewType.
     */
    companion object {
        const val TYPE_LAST = -1
        const val TYPE_DATE = 0
        const val TYPE_GROUP = 1
        const val TYPE_STRUCTURE_ITEM = 2
        const val TYPE_NEW_ORDER = 3
        const val TYPE_HEIGHT = 4
        const val TYPE_STRUCTURE_GROUP = 5
    }

    /**
     * Holds the footer's three buttons. Its listener interface has four callbacks, but only three
     * are wired here.
     */
    class BottomHolder(itemView: View, var clickListener: ClickListener) :
        RecyclerView.ViewHolder(itemView) {
        var lastWeek: View = itemView.findViewById(R.id.tv_notificationItemBottom_week)
        var last30days: View = itemView.findViewById(R.id.tv_notificationItemBottom_30days)
        var chooseInterval: View = itemView.findViewById(R.id.tv_notificationItemBottom_chooseInterval)

        interface ClickListener {
            fun onClick1()
            fun onClick2()
            fun onClick3()
            fun onClick4()
        }

        /**
         * These handlers are in effect only until onBindViewHolder replaces them with the
         * adapter's listener.
         */
        init {
            lastWeek.setOnClickListener { clickListener.onClick1() }
            last30days.setOnClickListener { clickListener.onClick2() }
            chooseInterval.setOnClickListener { clickListener.onClick3() }
        }
    }

    /**
     * Caches the views of a swipeable notification row. The caption is the swipe handle and
     * removes the row when tapped, while content opens a detail screen.
     */
    class HeightHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val caption: View = itemView.findViewById(R.id.v_notificationItemHeight_label)
        val content: View = itemView.findViewById(R.id.content)
        val leftLineFake: View = itemView.findViewById(R.id.v_notificationItemHeight_label_fake)
        val swipeLayout: SwipeRevealLayout = itemView.findViewById(R.id.swipeLayout)
        val title: TextView = itemView.findViewById(R.id.tv_notificationItemHeight_title)
        val icon: ImageView = itemView.findViewById(R.id.iv_notificationItemHeight_icon)
        val description: TextView = itemView.findViewById(R.id.tv_notificationItemHeight_description)
    }

    /**
     * Caches the views of the swipeable new-order row, with viewToSwipe as the handle that removes
     * the row.
     */
    class OrdersHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val caption: TextView = itemView.findViewById(R.id.tv_notificationItemOrders_caption)
        val newOrdersCount: TextView = itemView.findViewById(R.id.tv_notificationStructure_ordersCounter)
        val viewToSwipe = itemView.findViewById<View>(R.id.v_notificationItemOrders_label)
        val swipeLayout = itemView.findViewById<SwipeRevealLayout>(R.id.swipeLayout)
    }

    /**
     * Caches a structure card's avatar stack, the overflow counter and the title.
     */
    class StructureGroupHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val firstAvatar: ImageView = itemView.findViewById(R.id.iv_notificationItemStructure_firstAvatar)
        val secondAvatar: ImageView = itemView.findViewById(R.id.iv_notificationItemStructure_secondAvatar)
        val thirdAvatar: ImageView = itemView.findViewById(R.id.iv_notificationItemStructure_thirdAvatar)
        val circleMore: ConstraintLayout = itemView.findViewById(R.id.RV_notificationStructure_moreNotificationsCircle)
        val moreNotifications: TextView = itemView.findViewById(R.id.tv_notificationStructure_moreNotifications)

        val title: TextView = itemView.findViewById(R.id.tv_notificationStructure_title)
        /**
         * Points at the same view as moreNotifications, so writing to either one changes the same
         * text.
         */
        val count: TextView = itemView.findViewById(R.id.tv_notificationStructure_moreNotifications)

        /**
         * Sets the listener on the whole card, so a tap anywhere on it triggers the detail
         * callback.
         */
        fun setOnClickListener(listener: View.OnClickListener) {
            itemView.setOnClickListener(listener)
        }
    }

    /**
     * Caches a single structure item's text, its avatar and action icon, and the two views tinted
     * with its colour.
     */
    class StructureItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name: TextView = itemView.findViewById(R.id.tv_notificationItemHeight_title)
        val message: TextView = itemView.findViewById(R.id.tv_notificationItemHeight_description)
        val avatar: ImageView = itemView.findViewById(R.id.civ_notificationItemHeight_avatar)
        val actionIcon: ImageView = itemView.findViewById(R.id.iv_notificationItemHeight_icon)
        val colorLine: View = itemView.findViewById(R.id.v_notificationItemHeight_label)
        val colorCircle: View = itemView.findViewById(R.id.civ_notificationItemHeight_actionBg)
    }

    /**
     * Caches the text view of a group header row.
     */
    class GroupHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var name: TextView = itemView.findViewById(R.id.tv_notificationItem_group)
    }

    /**
     * Caches the text view of a date header row.
     */
    class DateHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var date: TextView = itemView.findViewById(R.id.tv_notificationItem_date)
    }
}
