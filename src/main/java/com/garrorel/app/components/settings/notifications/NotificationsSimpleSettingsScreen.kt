/*
 * Shows two notification switches, promo and orders, sets their starting states from
 * notificationsInfo, and keeps them in step with replies that arrive over the event bus. A tap on
 * a switch or its row locks all four controls and shows a progress bar for the requested
 * direction. It also records which switch moved in switchClicked, logs the change, and dispatches
 * an update carrying 1 or 0 plus the stored firebase token. handleEvents then either unlocks
 * everything on NotificationsInfoUpdated or, on a failure event, hides the progress bars and flips
 * the affected switch back. notificationsInfo must be assigned before onViewCreated runs, since
 * the initial states and every request read it.
 */
package com.garrorel.app.components.settings.notifications

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Switch

import androidx.constraintlayout.widget.ConstraintLayout

import com.garrorel.app.R
import com.garrorel.app.YandexMetrics
import com.garrorel.app.components.profile.UserProfilePage
import com.garrorel.app.core.BaseScreen
import com.garrorel.app.core.CoreEvents
import com.garrorel.app.core.events.EventBus
import com.garrorel.app.extentions.toggleSwitch
import com.garrorel.app.extentions.toggleVisibilityWithGone
import com.garrorel.app.extentions.gone
import com.garrorel.app.models.data.NotificationsInfo
import com.garrorel.app.utils.AppStorage

/**
 * storage is read only for deviceImei, which goes into the metrics call on each toggle.
 */
class NotificationsSimpleSettingsScreen(val storage: AppStorage): BaseScreen() {

    /**
     * Empty means no toggle is pending. The switch listeners set it to "PROMO" or "ORDER", and
     * only the generic UpdateNotificationsFailed branch reads and clears it; the promo- and
     * order-specific failure events do not depend on it.
     */
    private var switchClicked: String = ""
    /**
     * Being lateinit, reading it before assignment throws UninitializedPropertyAccessException,
     * which here would happen at the initial switch setup at the end of onViewCreated.
     */
    lateinit var notificationsInfo: NotificationsInfo
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.screen_notifications_simple_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Registers the four event types that handleEvents branches on.
        eventManager.listen(NotificationsSettingsEvents.NotificationsInfoUpdated::class.java)
        eventManager.listen(NotificationsSettingsEvents.UpdatePromoNotificationsFailed::class.java)
        eventManager.listen(NotificationsSettingsEvents.UpdateOrderNotificationsFailed::class.java)
        eventManager.listen(NotificationsSettingsEvents.UpdateNotificationsFailed::class.java)

        //actions
        requireView().findViewById<LinearLayout>(R.id.nSimpleSettingsToolbar).setBackgroundResource(UserProfilePage.toolbarColor)
        setClosable(true)

        requireView().findViewById<ImageView>(R.id.backNSimpleSettings).setOnClickListener {
            closeSelf()
        }

        // By the time a Switch click listener runs, the framework has already toggled isChecked,
        // so every read of isChecked below is the newly requested state; for example, off to on
        // sends 1.
        requireView().findViewById<Switch>(R.id.nSimpleSettingsPromoSwitch).setOnClickListener{
            requireView().findViewById<Switch>(R.id.nSimpleSettingsPromoSwitch).apply {
                // Both switches and containers stay unclickable until NotificationsInfoUpdated or a
                // failure event comes back, so only one request is in flight at a time.
                isClickable = false
            }
            requireView().findViewById<ConstraintLayout>(R.id.nSimpleSettingsPromoContainer).apply {
                isClickable = false
            }
            setSwitchesClickable(false)
            // The On bar receives the new state and the Off bar its negation, so which bar is
            // affected reflects the direction of the pending change.
            requireView().findViewById<ProgressBar>(R.id.progressBarPromoOn).toggleVisibilityWithGone(requireView().findViewById<Switch>(R.id.nSimpleSettingsPromoSwitch).isChecked)
            requireView().findViewById<ProgressBar>(R.id.progressBarPromoOff).toggleVisibilityWithGone(!requireView().findViewById<Switch>(R.id.nSimpleSettingsPromoSwitch).isChecked)
            // Recorded so UpdateNotificationsFailed, which does not say which switch failed, can
            // revert this one.
            switchClicked = "PROMO"
            YandexMetrics.settingsPushOnOff(storage.deviceImei,"push1",requireView().findViewById<Switch>(R.id.nSimpleSettingsPromoSwitch).isChecked)
            // booleanToInteger turns the new state into 1 or 0, and the token is read from
            // notificationsInfo, so this throws if that field was never set.
            eventManager.dispatch(NotificationsSettingsEvents.UpdatePromoNotificationsStatus(booleanToInteger(requireView().findViewById<Switch>(R.id.nSimpleSettingsPromoSwitch).isChecked),notificationsInfo.firebaseToken))
        }
        // Same sequence as the promo listener, using the orders views, the "ORDER" marker and the
        // order update event.
        requireView().findViewById<Switch>(R.id.nSimpleSettingsOrdersSwitch).setOnClickListener{
            requireView().findViewById<Switch>(R.id.nSimpleSettingsOrdersSwitch).apply {
                isClickable = false
            }
            requireView().findViewById<ConstraintLayout>(R.id.nSimpleSettingsOrdersContainer).apply {
                isClickable = false
            }
            setSwitchesClickable(false)
            requireView().findViewById<ProgressBar>(R.id.progressBarOrdersOn).toggleVisibilityWithGone(requireView().findViewById<Switch>(R.id.nSimpleSettingsOrdersSwitch).isChecked)
            requireView().findViewById<ProgressBar>(R.id.progressBarOrdersOff).toggleVisibilityWithGone(!requireView().findViewById<Switch>(R.id.nSimpleSettingsOrdersSwitch).isChecked)
            switchClicked = "ORDER"
            YandexMetrics.settingsPushOnOff(storage.deviceImei,"push2",requireView().findViewById<Switch>(R.id.nSimpleSettingsOrdersSwitch).isChecked)
            eventManager.dispatch(NotificationsSettingsEvents.UpdateOrderNotificationsStatus(booleanToInteger(requireView().findViewById<Switch>(R.id.nSimpleSettingsOrdersSwitch).isChecked),notificationsInfo.firebaseToken))
        }
        // callOnClick only invokes the switch's listener and does not toggle it, so toggleSwitch
        // runs first and the listener then reads whatever state it leaves.
        requireView().findViewById<ConstraintLayout>(R.id.nSimpleSettingsPromoContainer).setOnClickListener{
            toggleSwitch(requireView().findViewById<Switch>(R.id.nSimpleSettingsPromoSwitch))
            requireView().findViewById<Switch>(R.id.nSimpleSettingsPromoSwitch).callOnClick()
        }
        requireView().findViewById<ConstraintLayout>(R.id.nSimpleSettingsOrdersContainer).setOnClickListener{
            toggleSwitch(requireView().findViewById<Switch>(R.id.nSimpleSettingsOrdersSwitch))
            requireView().findViewById<Switch>(R.id.nSimpleSettingsOrdersSwitch).callOnClick()
        }

        //initial
        requireView().findViewById<Switch>(R.id.nSimpleSettingsPromoSwitch).isChecked = integerToBoolean(notificationsInfo.promoNotificationAvailable)
        // As with the promo switch above, only a stored value of 1 checks it; 0 or any other
        // number leaves it unchecked.
        requireView().findViewById<Switch>(R.id.nSimpleSettingsOrdersSwitch).isChecked = integerToBoolean(notificationsInfo.orderNotificationAvailable)

    }

    /**
     * The when has no else branch, so any event outside the four listened types does nothing here.
     */
    override fun handleEvents(event: EventBus.Event) {
        when (event){
            is NotificationsSettingsEvents.NotificationsInfoUpdated->{
                // Success unlocks both switches and both rows, not only the one that was toggled,
                // and keeps the checked states the user set.
                hideAllProgressBars()
                requireView().findViewById<Switch>(R.id.nSimpleSettingsPromoSwitch).apply {
                    isClickable = true
                }
                requireView().findViewById<ConstraintLayout>(R.id.nSimpleSettingsPromoContainer).apply {
                    isClickable = true
                }
                requireView().findViewById<Switch>(R.id.nSimpleSettingsOrdersSwitch).apply {
                    isClickable = true
                }
                requireView().findViewById<ConstraintLayout>(R.id.nSimpleSettingsOrdersContainer).apply {
                    isClickable = true
                }
            }
            is NotificationsSettingsEvents.UpdatePromoNotificationsFailed->{
                // The switch-specific failure reverts its own switch directly, without consulting
                // switchClicked.
                hideAllProgressBars()
                returnPromoSwitch()

            }
            is NotificationsSettingsEvents.UpdateOrderNotificationsFailed->{
                hideAllProgressBars()
                returnOrderSwitch()
            }
            is NotificationsSettingsEvents.UpdateNotificationsFailed->{
                hideAllProgressBars()
                // A value other than "ORDER" or "PROMO", such as the empty default, reverts
                // nothing and leaves the controls as they are.
                when (switchClicked){
                    "ORDER"->{
                        returnOrderSwitch()
                    }
                    "PROMO"->{
                        returnPromoSwitch()
                    }
                }
                // Cleared so a later generic failure does not revert the same switch a second
                // time.
                switchClicked = ""
            }
        }
    }

    /**
     * Undoes a failed promo toggle. The click had already flipped isChecked, so negating it
     * restores the state from before the tap; for example, off, tapped to on, failed, back to off.
     * setSwitchesClickable(true) also unlocks the orders controls.
     */
    private fun returnPromoSwitch(){
        setSwitchesClickable(true)
        requireView().findViewById<Switch>(R.id.nSimpleSettingsPromoSwitch).apply {
            isClickable = true
            isChecked = !isChecked
        }
        requireView().findViewById<ConstraintLayout>(R.id.nSimpleSettingsPromoContainer).apply {
            isClickable = true
        }
    }

    /**
     * Mirror of returnPromoSwitch for the orders switch; it also unlocks all four controls before
     * flipping the orders switch back.
     */
    private fun returnOrderSwitch(){
        setSwitchesClickable(true)
        requireView().findViewById<Switch>(R.id.nSimpleSettingsOrdersSwitch).apply {
            isClickable = true
            isChecked = !isChecked
        }
        requireView().findViewById<ConstraintLayout>(R.id.nSimpleSettingsOrdersContainer).apply {
            isClickable = true
        }
    }

    /**
     * Applies one clickable flag to both switches and both rows at once.
     */
    private fun setSwitchesClickable(clickable: Boolean){
        requireView().findViewById<Switch>(R.id.nSimpleSettingsPromoSwitch).isClickable = clickable
        requireView().findViewById<ConstraintLayout>(R.id.nSimpleSettingsPromoContainer).isClickable = clickable
        requireView().findViewById<Switch>(R.id.nSimpleSettingsOrdersSwitch).isClickable = clickable
        requireView().findViewById<ConstraintLayout>(R.id.nSimpleSettingsOrdersContainer).isClickable = clickable
    }

    /**
     * Hides all four bars regardless of which toggle was pending, so every reply branch can call
     * it without knowing which switch moved.
     */
    private fun hideAllProgressBars(){
        requireView().findViewById<ProgressBar>(R.id.progressBarPromoOn).gone()
        requireView().findViewById<ProgressBar>(R.id.progressBarPromoOff).gone()
        requireView().findViewById<ProgressBar>(R.id.progressBarOrdersOn).gone()
        requireView().findViewById<ProgressBar>(R.id.progressBarOrdersOff).gone()
    }

    /**
     * Only 1 maps to true; 0, 2 or -1 all give false.
     */
    private fun integerToBoolean(status: Int): Boolean {
        return status==1
    }

    /**
     * Inverse of integerToBoolean for the two values that matter: true gives 1 and false gives 0,
     * so a stored value written from here reads back unchanged.
     */
    private fun booleanToInteger(status: Boolean): Int {
        return if (status){
            1
        }else{
            0
        }
    }

    /**
     * Shows an alert in which both buttons uncheck the given switch, and the positive one then
     * opens the system notification settings for this app. The package and uid extras are always
     * set, and the EXTRA_APP_PACKAGE key is added only when SDK_INT is at least O.
     */
    private fun showNotificationsForbiddenAlert(switch: Switch){
        eventManager.dispatch(CoreEvents.ShowAlert(
            getString(R.string.screen_notif_simple_settings_forbidden_alert_title),
            getString(R.string.screen_notif_simple_settings_forbidden_alert_text),
            getString(R.string.menu_settings),
            negativeButton = getString(R.string.btn_close), negativeAction = {
                switch.isChecked = false
            }, action = {
                switch.isChecked = false
                val intent: Intent = Intent()
                intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
                intent.putExtra("app_package", requireContext().packageName)
                intent.putExtra("app_uid", requireContext().applicationInfo.uid)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    intent.putExtra("android.provider.extra.APP_PACKAGE", requireContext().packageName)

                startActivity(intent)
            }
        ))
    }

    companion object {
        /**
         * Hold the same strings that the listeners write into switchClicked and that the generic
         * failure branch compares against.
         */
        private const val PROMO_SWITCH = "PROMO"
        private const val ORDER_SWITCH = "ORDER"
    }
}
