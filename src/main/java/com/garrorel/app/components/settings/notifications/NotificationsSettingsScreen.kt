/*
 * Builds the notification settings screen from its layout and wires two kinds of rows. Three rows
 * open a group-selection dialog: a click first stores the label that should receive the result,
 * then opens the dialog with the row's heading and that label's current text. The dialog reports
 * back through onNotificationGroupsSelected, which writes into the stored label. Four other rows
 * flip a switch and report the new state to analytics along with storage.deviceImei. Only one
 * label is pending at a time, and a later click replaces it.
 */
package com.garrorel.app.components.settings.notifications

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.garrorel.app.R
import com.garrorel.app.YandexMetrics
import com.garrorel.app.components.profile.UserProfilePage
import com.garrorel.app.core.BaseScreen
import com.garrorel.app.extentions.toggleSwitch
import com.garrorel.app.utils.AppStorage

class NotificationsSettingsScreen(val storage: AppStorage) : BaseScreen(), NotificationGroupSelectionDialog.NotificationSelectionDialogListener {
    // Label that receives the groups chosen in the selection dialog
    private var currentNotificationSelection: TextView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.screen_notifications_settings, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The toolbar colour is read from UserProfilePage.toolbarColor each time the view is
        // created, so it reflects whatever that value holds at that moment.
        requireView().findViewById<LinearLayout>(R.id.notificationsSettingsToolbar).setBackgroundResource(UserProfilePage.toolbarColor)

        setClosable(true)

        requireView().findViewById<ImageView>(R.id.backNotificationsSettings).setOnClickListener { closeSelf() }

        // The target label must be stored before the dialog opens because the result arrives later
        // through the listener callback, which does not say which row started it; the label's
        // current text goes in as the preselected groups.
        requireView().findViewById<ConstraintLayout>(R.id.settingsNotificationsNewInContainer).setOnClickListener {
            currentNotificationSelection = requireView().findViewById(R.id.settingsNotificationsNewInTitle)
            showSelectionDialog(requireView().findViewById<TextView>(R.id.settingsNotificationsNewTitle).text.toString(), requireView().findViewById<TextView>(R.id.settingsNotificationsNewInTitle).text.toString())
        }

        requireView().findViewById<ConstraintLayout>(R.id.settingsNotificationsDeleteInContainer).setOnClickListener {
            currentNotificationSelection = requireView().findViewById(R.id.settingsNotificationsDeleteInTitle)
            showSelectionDialog(requireView().findViewById<TextView>(R.id.settingsNotificationsDeleteTitle).text.toString(), requireView().findViewById<TextView>(R.id.settingsNotificationsDeleteInTitle).text.toString())
        }

        requireView().findViewById<ConstraintLayout>(R.id.settingsNotificationsNewOrderInContainer).setOnClickListener {
            currentNotificationSelection = requireView().findViewById(R.id.settingsNotificationsNewOrderInTitle)
            showSelectionDialog(requireView().findViewById<TextView>(R.id.settingsNotificationsNewOrderTitle).text.toString(), requireView().findViewById<TextView>(R.id.settingsNotificationsNewOrderInTitle).text.toString())
        }

        // Each switch row toggles first and reads isChecked afterwards, so the reported value is
        // the state after the click; the keys "push1" to "push4" tell the four rows apart in
        // analytics.
        requireView().findViewById<ConstraintLayout>(R.id.settingsNotificationsNewContainer).setOnClickListener {
            toggleSwitch(requireView().findViewById(R.id.settingsNotificationsNewSwitch))
            YandexMetrics.settingsPushOnOff(storage.deviceImei, "push1", requireView().findViewById<Switch>(R.id.settingsNotificationsNewSwitch).isChecked)
        }
        requireView().findViewById<ConstraintLayout>(R.id.settingsNotificationsDeleteContainer).setOnClickListener {
            toggleSwitch(requireView().findViewById(R.id.settingsNotificationsDeleteSwitch))
            YandexMetrics.settingsPushOnOff(storage.deviceImei, "push2", requireView().findViewById<Switch>(R.id.settingsNotificationsDeleteSwitch).isChecked)
        }
        requireView().findViewById<ConstraintLayout>(R.id.settingsNotificationsNewOrderContainer).setOnClickListener {
            toggleSwitch(requireView().findViewById(R.id.settingsNotificationsNewOrderSwitch))
            YandexMetrics.settingsPushOnOff(storage.deviceImei, "push3", requireView().findViewById<Switch>(R.id.settingsNotificationsNewOrderSwitch).isChecked)
        }
        requireView().findViewById<ConstraintLayout>(R.id.settingsNotificationsBirthdaysContainer).setOnClickListener {
            toggleSwitch(requireView().findViewById(R.id.settingsNotificationsBirthdaysSwitch))
            YandexMetrics.settingsPushOnOff(storage.deviceImei, "push4", requireView().findViewById<Switch>(R.id.settingsNotificationsBirthdaysSwitch).isChecked)
        }
    }

    /**
     * A fresh dialog is created on every call and shown on childFragmentManager, so it belongs to
     * this screen; its tag is the dialog's simple class name.
     */
    private fun showSelectionDialog(title: String, checkedGroups: String) {
        val dialog = NotificationGroupSelectionDialog()
        dialog.title = title
        dialog.checkedGroups = checkedGroups
        dialog.listener = this@NotificationsSettingsScreen
        dialog.show(childFragmentManager, NotificationGroupSelectionDialog::class.java.simpleName)
    }

    /**
     * When no label is pending, the safe call makes this a no-op; clearing the label afterwards
     * keeps a repeated callback from overwriting it.
     */
    override fun onNotificationGroupsSelected(groups: String) {
        this.currentNotificationSelection?.text = groups
        this.currentNotificationSelection = null
    }
}
