/*
 * Shows one notification's title and message with an icon chosen by its type, and asks for the
 * user profile when the view is created so that a later ProfileReceived event can record whether
 * the user is a distributor. The creating controller sets notification, fromFcmPush and
 * isBackOfficeMode before the view exists, because onViewCreated and setupUI read them to pick the
 * toolbar colour and the buttons. When opened from a push, the back button is hidden and close and
 * history buttons appear instead.
 */
package com.garrorel.app.components.notifications

import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.annotation.ColorRes

import com.garrorel.app.CoralApp
import com.garrorel.app.R
import com.garrorel.app.YandexMetrics
import com.garrorel.app.components.profile.UserProfileEvents
import com.garrorel.app.core.BaseScreen
import com.garrorel.app.core.events.EventBus
import com.garrorel.app.extentions.gone
import com.garrorel.app.extentions.setImageResWithGlideEx
import com.garrorel.app.extentions.visible
import com.garrorel.app.models.data.Notification
import com.garrorel.app.models.enums.MemberType
import kotlinx.android.synthetic.main.screen_notification_info.view.*

class NotificationInfoScreen : BaseScreen() {

    // Assigned by the controller before the view is created; if it is null, the title and
    // description keep their layout values and the icon lookup falls to 0.
    var notification: Notification? = null
    // When true, setupUI hides the back button and shows the close and history buttons instead.
    var fromFcmPush = false
    // Written only in handleEvents from ProfileReceived, so it stays false until the profile reply
    // has arrived.
    private var isDistributor = false
    var isBackOfficeMode: Boolean = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.screen_notification_info, container, false)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setClosable(true)
        YandexMetrics.backofficeNotifications(CoralApp.instance.storage.deviceImei)
        // The listener is registered before the request is dispatched, so the reply can reach
        // handleEvents.
        eventManager.listen(UserProfileEvents.ProfileReceived::class.java)
        eventManager.dispatch(UserProfileEvents.RequestProfile())
        if (isBackOfficeMode) {
            requireView().toolbar.setBackgroundResource(TOOLBAR_COLOR_BACK_OFFICE)
        } else {
            requireView().toolbar.setBackgroundResource(TOOLBAR_COLOR_SHOP)
        }
        setupUI()
    }

    private fun setupUI() {
        if (fromFcmPush) {
            requireView().backButton.gone()
            requireView().closeButton.apply {
                visible()
                setOnClickListener { closeSelf() }
            }
            requireView().close.apply {
                visible()
                setOnClickListener { closeSelf() }
            }
            requireView().history.apply {
                visible()
                // A tap before ProfileReceived arrives still closes the screen but does not open
                // the history.
                setOnClickListener {
                    // Only distributors are taken to the notifications history
                    if (isDistributor) {
                        eventManager.dispatch(NotificationsEvents.OpenNotificationsHistory)
                    }
                    closeSelf()
                }
            }
        } else {
            requireView().backButton.setOnClickListener { closeSelf() }
        }

        // Lets a long message scroll inside the description view.
        requireView().description.movementMethod = ScrollingMovementMethod()
        if (notification != null) {
            requireView().title.text = notification!!.title
            requireView().description.text = notification!!.message
        }

        // Compares the notification's type value with each enum's type: a CART match gives the
        // cart drawable, while a null notification or an unmatched value gives 0.
        val imageId = when (notification?.type) {
            NotificationType.RANK_UPGRADE.type -> R.drawable.ic_crown
            NotificationType.CART.type -> R.drawable.ic_notifications_cart
            NotificationType.INFO.type -> R.drawable.ic_info
            else -> 0
        }

        requireView().imgCrown.setImageResWithGlideEx(imageId)
    }

    override fun handleEvents(event: EventBus.Event) {
        when (event) {
            is UserProfileEvents.ProfileReceived -> {
                isDistributor = event.profile.type == MemberType.DISTRIBUTOR
            }
        }
    }

    // These are mutable and shared by all instances, and they are read in onViewCreated, so
    // changing them affects every screen whose view is created afterwards.
    companion object {
        @ColorRes
        var TOOLBAR_COLOR_SHOP = R.color.leadInfoStateBg

        @ColorRes
        var TOOLBAR_COLOR_BACK_OFFICE = R.color.colorPrimaryGreen
    }
}
