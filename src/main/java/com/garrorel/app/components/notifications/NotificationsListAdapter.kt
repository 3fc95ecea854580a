/*
 * Shows notifications as RecyclerView rows. ListAdapter diffs each submitted list with the item
 * callback, onCreateViewHolder inflates a row layout, and bind fills the title, message, a
 * relative or formatted date and an icon chosen by type. A row click first records a metrics event
 * with the stored device id, then passes the notification to the listener given by the owner.
 */
package com.garrorel.app.components.notifications

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.garrorel.app.CoralApp
import com.garrorel.app.R
import com.garrorel.app.YandexMetrics
import com.garrorel.app.extentions.setImageResWithGlide
import com.garrorel.app.models.data.Notification
import com.garrorel.app.utils.DateUtil

import java.util.Locale

import org.threeten.bp.Instant
import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZoneId
import org.threeten.bp.format.DateTimeFormatter

class NotificationsListAdapter(val listener: NotificationAdapterListener):
    ListAdapter<Notification, NotificationsListAdapter.NotificationItemViewHolder>(NotificationItemDiffCallback) {

    private companion object {

        /**
         * Both checks compare whole Notification objects. So any change that breaks equality makes
         * DiffUtil see a different item, not a content change of the same item.
         */
        object NotificationItemDiffCallback: DiffUtil.ItemCallback<Notification>() {

            override fun areItemsTheSame(oldItem: Notification, newItem: Notification): Boolean {
                return oldItem == newItem
            }

            override fun areContentsTheSame(oldItem: Notification, newItem: Notification): Boolean {
                return oldItem == newItem
            }
        }
    }

    interface NotificationAdapterListener {
        fun onNotificationClicked(notification: Notification)
    }

    inner class NotificationItemViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

        fun bind(item: Notification) {
            // The month name uses the app's stored locale id rather than the device locale, so the
            // pattern "d MMMM" prints the day followed by the full month name in that language.
            val todayDateFormatter = DateTimeFormatter.ofPattern("d MMMM", Locale(CoralApp.instance.storage.localeId))
            itemView.findViewById<TextView>(R.id.title).text = item.title
            itemView.findViewById<TextView>(R.id.description).text = item.message

            // timestamp is taken as seconds since the epoch and turned into a calendar date in the
            // device's default time zone. The Today and Yesterday labels therefore depend on that
            // zone.
            val date = LocalDateTime
                .ofInstant(Instant.ofEpochSecond(item.timestamp), ZoneId.systemDefault())
                .toLocalDate()

            // Dates accepted by DateUtil.isToday or isYesterday show the localized string
            // resources. Every other date shows only day and month, with no year, so dates a year
            // apart look the same.
            val dateString = when {
                DateUtil.isToday(date) -> {
                    itemView.context.resources.getString(R.string.today)
                }
                DateUtil.isYesterday(date) -> {
                    itemView.context.resources.getString(R.string.yesterday)
                }
                else -> {
                    date.format(todayDateFormatter)
                }
            }

            itemView.findViewById<TextView>(R.id.date).text = dateString

            // Only the rank-upgrade and cart type values get their own icons. Any other value,
            // including unknown ones, falls back to the info icon.
            val iconRes = when (item.type) {
                NotificationType.RANK_UPGRADE.type  -> R.drawable.ic_crown
                NotificationType.CART.type          -> R.drawable.ic_notifications_cart
                else                                -> R.drawable.ic_info
            }
            itemView.findViewById<AppCompatImageView>(R.id.icon).setImageResWithGlide(iconRes)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotificationItemViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_item_notification, parent, false)
        return NotificationItemViewHolder(v)
    }

    override fun onBindViewHolder(holder: NotificationItemViewHolder, position: Int) {
        val notification = getItem(position)
        holder.bind(notification)

        with(holder) {
            // The listener is set again on every bind and captures the notification fetched for
            // this position. A recycled holder therefore reports the item it currently shows.
            itemView.setOnClickListener {
                YandexMetrics.backofficeNotificationsCard(CoralApp.instance.storage.deviceImei)
                listener.onNotificationClicked(notification)
            }
        }
    }
}
