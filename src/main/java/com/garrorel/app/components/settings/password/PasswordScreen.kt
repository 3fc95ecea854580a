/*
 * Changes the password using three fields: current, new and repeated new. Each text watcher copies
 * its field into a String and enables the apply button only when all three are non-empty. Apply
 * clears any earlier error state. comparePasswords then either shows a mismatch alert or asks for
 * the current password to be checked. The OldPasswordChecked reply either saves the new password
 * and requests UpdatePersonalData, or shows the wrong-password hint. ErrorUpdating restores the
 * old password in storage.
 */
package com.garrorel.app.components.settings.password

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.garrorel.app.R
import com.garrorel.app.components.loader.LoaderEvents
import com.garrorel.app.components.settings.SettingsEvents
import com.garrorel.app.core.BaseScreen
import com.garrorel.app.core.CoreEvents
import com.garrorel.app.core.events.EventBus.Event
import com.garrorel.app.extentions.doOnTextChanged
import com.garrorel.app.extentions.gone
import com.garrorel.app.extentions.hideKeyboard
import com.garrorel.app.extentions.visible
import com.garrorel.app.models.data.PersonalData
import com.garrorel.app.models.data.PersonalDataType
import com.garrorel.app.utils.AppStorage
import kotlinx.android.synthetic.main.screen_password.*

internal class PasswordScreen(val storage: AppStorage) : BaseScreen() {

    // Copies of the fields, kept by the watchers so handleEvents can still read what was typed
    // when the reply to the check arrives.
    private var oldPassword = ""
    private var newPassword = ""
    private var newPasswordAgain = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.screen_password, container, false)

    // Every resume empties the fields and disables the button, so returning to the screen never
    // shows a password typed earlier.
    override fun onResume() {
        super.onResume()

        edCurrentPassword.setText("")
        edPassword.setText("")
        edPasswordAgain.setText("")

        btnApplyChanges.isEnabled = false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setClosable(isClosable = true)

        eventManager.listen(CoreEvents.FinishScreen::class.java, this)
        eventManager.listen(PasswordEvents.OldPasswordChecked::class.java)
        eventManager.listen(SettingsEvents.ErrorUpdating::class.java)

        backPhone.setOnClickListener {
            closeSelf()
        }

        container.setOnClickListener {
            hideKeyboard()
        }

        edPassword.doOnTextChanged { text ->
            newPassword = text.toString()
            // All three watchers use the same rule. For example, with current and new filled but
            // the repeat empty, the button stays disabled.
            btnApplyChanges.isEnabled = oldPassword.isNotEmpty() && newPassword.isNotEmpty() && newPasswordAgain.isNotEmpty()
        }

        edPasswordAgain.doOnTextChanged { text ->
            newPasswordAgain = text.toString()
            btnApplyChanges.isEnabled = oldPassword.isNotEmpty() && newPassword.isNotEmpty() && newPasswordAgain.isNotEmpty()
        }

        edCurrentPassword.doOnTextChanged { text ->
            oldPassword = text.toString()
            btnApplyChanges.isEnabled = oldPassword.isNotEmpty() && newPassword.isNotEmpty() && newPasswordAgain.isNotEmpty()
        }

        btnApplyChanges.setOnClickListener {
            // Clears what an earlier wrong answer set, the error background level and the visible
            // hint, before the next attempt.
            edCurrentPassword.background.level = BACKGROUND_LEVEL_EMPTY
            wrongCurrentPassword.gone()
            comparePasswords()
        }
    }

    override fun handleEvents(event: Event) {
        when (event) {
            is PasswordEvents.OldPasswordChecked -> {
                // Comparing with == true treats both false and null as a wrong password.
                // storage.pass is written before the update is requested, so the ErrorUpdating
                // branch has to undo it.
                if (event.isPasswordCorrect == true) {
                    storage.pass = newPassword

                    eventManager.dispatch(
                        SettingsEvents.UpdatePersonalData(
                            personalData = PersonalData(password = newPassword),
                            personalDataType = PersonalDataType.PERSONAL
                        )
                    )
                } else {
                    wrongCurrentPassword.visible()
                    edCurrentPassword.background.level = BACKGROUND_LEVEL_ERROR
                }
            }
            is SettingsEvents.ErrorUpdating -> {
                // Restores storage to the still-held oldPassword, stops the loader and shows a
                // retry alert that includes event.error.
                storage.pass = oldPassword

                eventManager.dispatch(LoaderEvents.StopProgressBar())

                val title = getString(R.string.settings_update_error_title)
                val text = getString(R.string.settings_update_error, event.error)
                val actionTitle = getString(R.string.text_for_try_again)

                eventManager.dispatch(
                        CoreEvents.ShowAlert(
                        title = title,
                        text = text,
                        positiveButton = actionTitle,
                        isClosable = true)
                )
            }
        }
    }

    private fun comparePasswords() {
        // When the two new entries match, only the current password is sent for checking, and the
        // new one stays local until the reply. A mismatch never reaches the backend.
        if (newPassword == newPasswordAgain) {
            eventManager.dispatch(PasswordEvents.CheckOldPassword(oldPassword))
        } else {
            val title = getString(R.string.text_for_change_password_error)
            val text = getString(R.string.text_for_error_different_passwords)
            val actionTitle = getString(R.string.text_for_try_again)

            eventManager.dispatch(
                CoreEvents.ShowAlert(
                title = title,
                text = text,
                positiveButton = actionTitle,
                isClosable = true)
            )
        }
    }

    companion object {
        private const val BACKGROUND_LEVEL_EMPTY = 0
        private const val BACKGROUND_LEVEL_ERROR = 2
    }
}
