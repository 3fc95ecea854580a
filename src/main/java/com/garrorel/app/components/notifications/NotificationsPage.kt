/*
 * Shows the notifications page. Each time its view is created it dispatches a progress-bar start,
 * mark-as-read and a request for the last notifications through eventManager. It also colours the
 * toolbar by back-office mode and attaches the adapter. updateList submits a list and toggles the
 * empty-state views. Row clicks come back from the adapter and become an order-info event when the
 * notification has an order id, or a notification-info event otherwise.
 */
package com.garrorel.app.components.notifications

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.garrorel.app.CoralApp
import com.garrorel.app.R
import com.garrorel.app.components.loader.LoaderEvents
import com.garrorel.app.components.main.MainEvents
import com.garrorel.app.components.main.MainPage
import com.garrorel.app.extentions.gone
import com.garrorel.app.extentions.visible
import com.garrorel.app.models.data.Notification

class NotificationsPage: MainPage(), NotificationsListAdapter.NotificationAdapterListener {
    companion object {
        /**
         * These are var, so other code can change the toolbar colours, and the new value applies
         * from the next onViewCreated.
         */
        var TOOLBAR_COLOR_SHOP = R.color.leadInfoStateBg
        var TOOLBAR_COLOR_BACK_OFFICE = R.color.colorPrimaryGreen
    }

    /**
     * The adapter is built once per page instance with the page as click listener, so it outlives
     * a recreated view and keeps its submitted list.
     */
    private val listAdapter = NotificationsListAdapter(this)

    override fun onCreateView(inflater: LayoutInflater,container: ViewGroup?,savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.page_notifications, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // These three events go out on every view creation, so returning to a recreated page marks
        // notifications read and requests them again.
        with(eventManager) {
            dispatch(LoaderEvents.StartProgressBar())
            dispatch(NotificationsEvents.MarkAsRead)
            dispatch(NotificationsEvents.RequestLastNotifications)
        }

        with(requireView().findViewById<TextView>(R.id.toolbarTitle)) {
            text = getString(R.string.notifications_title)
        }

        // Outside back office the toolbar uses the shop colour and shows a back button that
        // dispatches CloseNotificationsPage. In back office the button is hidden and no click
        // handler is set.
        if (!CoralApp.instance.storage.isInBackOffice) {
            requireView().findViewById<LinearLayout>(R.id.toolbar).setBackgroundResource(TOOLBAR_COLOR_SHOP)
            visible(requireView().findViewById(R.id.back))

            requireView().findViewById<ImageView>(R.id.back).run {
                setOnClickListener {
                    eventManager.dispatch(MainEvents.CloseNotificationsPage())
                }
            }
        } else {
            requireView().findViewById<LinearLayout>(R.id.toolbar).setBackgroundResource(
                TOOLBAR_COLOR_BACK_OFFICE
            )

            gone(requireView().findViewById(R.id.back))
        }


        requireView().findViewById<RecyclerView>(R.id.list).run {
            adapter = listAdapter
            layoutManager = LinearLayoutManager(context)

            // Rows are spaced by the indicator_size dimension in pixels, through
            // SpaceItemDecoration.
            addItemDecoration(SpaceItemDecoration(resources.getDimensionPixelSize(R.dimen.indicator_size)))

            this.isNestedScrollingEnabled = false
        }
    }

    fun updateList(list: List<Notification>) {
        listAdapter.submitList(list)

        // submitList runs even without a view. The view lookups, where requireView throws if the
        // page has no view, run inside safe.
        safe {
            if (list.isNotEmpty()) {
                gone(requireView().findViewById(R.id.textEmpty))
                // viewEmpty is looked up nullably, so a layout without that image skips it.
                requireView().findViewById<AppCompatImageView>(R.id.viewEmpty)?.run { gone(this) }
            } else {
                visible(requireView().findViewById(R.id.textEmpty))
                requireView().findViewById<AppCompatImageView>(R.id.viewEmpty)?.run { visible(this) }
            }
        }
    }

    override fun onNotificationClicked(notification: Notification) {
        val orderId = notification.orderId

        // An empty order id counts as none, so a notification with "" opens notification info
        // instead of order info.
        if (!orderId.isNullOrEmpty()) {
            eventManager.dispatch(NotificationsEvents.OpenOrderInfo(orderId))
        } else {
            eventManager.dispatch(NotificationsEvents.OpenNotificationInfo(notification))
        }
    }
}
