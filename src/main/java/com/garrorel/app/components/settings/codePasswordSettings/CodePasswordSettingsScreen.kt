/*
 * Shows one of two panels: a "set a code" panel when storage holds no code password, and a
 * settings panel when it does. The controller sets showCode and codePasswordType before opening
 * the screen, and onViewCreated reads them through setupScreen. The clickable views then dispatch
 * events that the controller turns into restarts or a stop. Turning the switch off and pressing
 * back both dispatch UpdateCodePasswordStatus and StopController, then close the screen. The
 * screen also closes itself when told the code was updated, restored or entered correctly.
 */
package com.garrorel.app.components.settings.codePasswordSettings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.constraintlayout.widget.ConstraintLayout

import com.garrorel.app.R
import com.garrorel.app.components.profile.UserProfileEvents
import com.garrorel.app.components.settings.SettingsEvents
import com.garrorel.app.components.settings.codePassword.CodePasswordEvents
import com.garrorel.app.core.BaseScreen
import com.garrorel.app.core.events.EventBus
import com.garrorel.app.extentions.gone
import com.garrorel.app.extentions.visible
import com.garrorel.app.utils.AppStorage
import com.garrorel.app.views.SwitchView

class CodePasswordSettingsScreen(val storage: AppStorage) : BaseScreen() {
    /**
     * When true, the on/off switch is hidden, so a stored code can be changed but not turned off
     * from here.
     */
    var showCode: Boolean = false
    /**
     * RESTORE_PASSWORD hides the back arrow; the other values leave it visible.
     */
    var codePasswordType: CodePasswordType = CodePasswordType.SETTINGS_SCREEN

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.screen_code_password_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setClosable(true)
        setupScreen()

        requireView().findViewById<SwitchView>(R.id.useCodePasswordSwitch).setOnClickSwitch(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // Only acts when isSwitchChecked is false at click time.
                if (!requireView().findViewById<SwitchView>(R.id.useCodePasswordSwitch).isSwitchChecked) {
                    // The stored code is cleared before the events go out, so anything reacting to
                    // them already sees no code.
                    storage.codePassword = ""
                    eventManager.dispatch(CodePasswordEvents.ChangeCodePassword(""))
                    eventManager.dispatch(CodePasswordSettingsEvents.UpdateCodePasswordStatus)
                    eventManager.dispatch(CodePasswordSettingsEvents.StopController)
                    closeSelf()
                }
            }
        })

        requireView().findViewById<ConstraintLayout>(R.id.itemChangeCodePassword).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // The old code is cleared before the controller restarts the child, which then
                // receives this prompt and the current type.
                storage.codePassword = ""
                eventManager.dispatch(CodePasswordSettingsEvents.ChangeCodePassword(getString(R.string.settings_set_new_code_password),
                    codePasswordType))
            }
        })

        requireView().findViewById<ImageView>(R.id.backCodePassword).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // Back notifies the status change and stops the controller before the screen
                // closes, the same order as turning the switch off.
                eventManager.dispatch(CodePasswordSettingsEvents.UpdateCodePasswordStatus)
                eventManager.dispatch(CodePasswordSettingsEvents.StopController)
                closeSelf()
            }
        })

        requireView().findViewById<Button>(R.id.btnSetCodePassword).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // The controller clears its message and restarts the child, so the code is entered
                // without a prompt.
                eventManager.dispatch(CodePasswordSettingsEvents.SetCodePassword)
            }
        })

        // OpenCodePasswordSettingsScreen is also heard by the controller, which reopens the
        // screen, while this screen switches to the settings panel.
        eventManager.listen(CodePasswordSettingsEvents.OpenCodePasswordSettingsScreen::class.java)
        eventManager.listen(SettingsEvents.CodePasswordUpdated::class.java)
        eventManager.listen(CodePasswordSettingsEvents.CodePasswordRestored::class.java)
        eventManager.listen(UserProfileEvents.RightCodePassword::class.java)
    }

    private fun setupScreen() {
        if (codePasswordType == CodePasswordType.RESTORE_PASSWORD) {
            // INVISIBLE keeps the arrow's layout space while removing the only back exit for the
            // restore flow.
            requireView().findViewById<ImageView>(R.id.backCodePassword).visibility = View.INVISIBLE
        } else {
            requireView().findViewById<ImageView>(R.id.backCodePassword).visibility = View.VISIBLE
        }
        // For example, a stored "" shows the set-code panel, and a stored "1234" shows the
        // settings panel.
        if (storage.codePassword.isNotEmpty()) {
            showCodePasswordSettings()
        } else {
            showSetCodePassword()
        }
    }

    override fun handleEvents(event: EventBus.Event) {
        //если был обновлен пароль закрываем стопаем контроллер и закрываем экран
        if (event is SettingsEvents.CodePasswordUpdated) {
            eventManager.dispatch(CodePasswordSettingsEvents.StopController)
            closeSelf()
        } else if (event is CodePasswordSettingsEvents.OpenCodePasswordSettingsScreen) {
            // Moves from the set-code panel to the settings panel without reopening the view.
            showCodePasswordSettings()
        } else if (event is CodePasswordSettingsEvents.CodePasswordRestored) {
            closeSelf()
        } else if (event is UserProfileEvents.RightCodePassword) {
            closeSelf()
        }
    }

    private fun showSetCodePassword() {
        requireView().findViewById<LinearLayout>(R.id.codePasswordSettingsContainer).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.setCodePasswordContainer).visibility = View.VISIBLE
    }

    private fun showCodePasswordSettings() {
        requireView().findViewById<LinearLayout>(R.id.codePasswordSettingsContainer).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.setCodePasswordContainer).visibility = View.GONE
        // The switch is checked only when a code is stored, so a click that leaves it unchecked
        // means the code should be removed.
        requireView().findViewById<SwitchView>(R.id.useCodePasswordSwitch).setItemChecked(storage.codePassword.isNotEmpty())
        if(showCode){
            requireView().findViewById<SwitchView>(R.id.useCodePasswordSwitch).gone()
        } else {
            requireView().findViewById<SwitchView>(R.id.useCodePasswordSwitch).visible()
        }
    }

}
