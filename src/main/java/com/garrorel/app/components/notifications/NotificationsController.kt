/*
 * Routes notification navigation and screens. run either replays a preset notification as a push
 * event or opens the notifications list page. The info events store the notification in
 * currentNotification and then open a screen tag, and createScreen builds NotificationInfoScreen
 * from that field, so the field must be set before openScreen. It also starts the order-detail and
 * profile controllers by tag, and it fills the list page when the last notifications arrive.
 */
package com.garrorel.app.components.notifications

import com.garrorel.app.CoralApp
import com.garrorel.app.components.loader.LoaderEvents
import com.garrorel.app.components.main.MainEvents
import com.garrorel.app.components.notifications.NotificationsEvents.*
import com.garrorel.app.components.orders.detail.DetailOrderController
import com.garrorel.app.components.profile.UserProfileController
import com.garrorel.app.components.profile.UserProfileFragment
import com.garrorel.app.components.profile.UserProfilePage
import com.garrorel.app.core.BaseController
import com.garrorel.app.core.BaseScreen
import com.garrorel.app.core.CoreEvents
import com.garrorel.app.core.events.EventBus
import com.garrorel.app.models.BottomMenuItem
import com.garrorel.app.models.data.Notification

class NotificationsController : BaseController() {

    /**
     * Built on first use; the same instance is opened by run and later receives lists in
     * handleEvents.
     */
    private val notificationsPage by lazy { NotificationsPage() }

    /**
     * May be set before run to show a pushed notification, and is also set by the info events;
     * createScreen reads it when it builds the screen.
     */
    var currentNotification: Notification? = null
    var orderId: String? = null

    init {
        eventManager.apply {
            listen(CoreEvents.Error::class.java)
            listen(StopNotificationScreen::class.java)
            listen(OpenNotificationsHistory::class.java)
            listen(OpenNotificationInfo::class.java)
            listen(OpenOrderInfo::class.java)
            listen(ReceiveLastNotifications::class.java)
            listen(FcmNotificationReceived::class.java)
        }
    }

    /**
     * Dispatching FcmNotificationReceived, which this controller listens for, sends a preset
     * notification down the same push path, opening the info screen with the push buttons.
     */
    override fun run() {
        val notification = currentNotification
        if (notification != null) {
            eventManager.dispatch(FcmNotificationReceived(notification))
        } else {
            eventManager.dispatch(MainEvents.OpenPage(this, notificationsPage))
        }
    }

    override fun handleEvents(event: EventBus.Event) = when (event) {

        is ReceiveLastNotifications -> {
            eventManager.dispatch(LoaderEvents.StopProgressBar())
            notificationsPage.updateList(event.notificationList)
        }

        is OpenNotificationsHistory -> {
            // Outside the back office, it navigates there and sets static flags that make the
            // profile view pager open on item 1 with the back-office menu; inside the back office,
            // it switches the bottom menu to the notifications tab.
            if (!storage.isInBackOffice) {
                eventManager.dispatch(MainEvents.NavigateToBackofficeFromPush(true, false))
                UserProfilePage.profileViewPagerCurrentItem = 1
                UserProfileFragment.isBackOfficeMenu = true
            } else {
                eventManager.dispatch(MainEvents.MoveToMenuItem(BottomMenuItem.Type.NOTIFICATIONS))
            }
        }

        is OpenNotificationInfo -> {
            currentNotification = event.notification
            openScreen(NOTIFICATIONS_INFO)
        }

        is OpenOrderInfo -> {
            // An order detail that is already active is stopped first, so the start below creates
            // a fresh DetailOrderController for the new orderId.
            if (controllerManager.activeControllerTag == "CONTROLLER_ORDER_DETAIL") {
                controllerManager.stopController("CONTROLLER_ORDER_DETAIL")
            }
            controllerManager.startController("CONTROLLER_ORDER_DETAIL", mapOf("orderId" to event.orderId))
        }

        is FcmNotificationReceived -> {
            currentNotification = event.notification
            openScreen(NOTIFICATIONS_INFO_FROM_PUSH)
        }

        is StopNotificationScreen -> {
            // The profile controller starts only outside the back office; inside it, this event
            // does nothing.
            if (!CoralApp.instance.storage.isInBackOffice) {
                controllerManager.startController("CONTROLLER_PROFILE")
            } else {}
        }

        else -> {}
    }

    /**
     * Both tags build the same screen, and only the push variant sets fromFcmPush; each copies
     * currentNotification as it is at creation time.
     */
    override fun createScreen(screenTag: String): BaseScreen = when (screenTag) {
        NOTIFICATIONS_INFO -> NotificationInfoScreen().apply {
            notification = currentNotification
            isBackOfficeMode = storage.isInBackOffice
        }
        NOTIFICATIONS_INFO_FROM_PUSH -> NotificationInfoScreen().apply {
            fromFcmPush = true
            notification = currentNotification
            isBackOfficeMode = storage.isInBackOffice
        }
        else -> super.createScreen(screenTag)
    }

    /**
     * The order-detail cast needs an orderId String in data, which the start in handleEvents
     * supplies.
     */
    override fun createController(tag: String, data: Map<String, Any>): BaseController = when (tag) {
        "CONTROLLER_NOTIFICATIONS" -> NotificationsController()
        "CONTROLLER_PROFILE" -> UserProfileController()
        "CONTROLLER_ORDER_DETAIL" -> DetailOrderController(data["orderId"] as String)
        else -> super.createController(tag, data)
    }

    companion object {
        private const val NOTIFICATIONS_INFO = "NOTIFICATIONS_INFO"
        private const val NOTIFICATIONS_INFO_FROM_PUSH = "NOTIFICATIONS_INFO_FROM_PUSH"
    }
}
