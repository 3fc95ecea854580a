/*
 * Lets the user type a four-digit code into a hidden text field, shows progress as four circles
 * and decides what a correct code unlocks. When no code is stored, the first four digits become
 * the new code and must be repeated; a match is sent as ChangeCodePassword, and the screen
 * finishes only after CodePasswordChanged comes back. When a code is stored, the entry is compared
 * with it; wrong entries vibrate and reset, and too many clear stored credentials and dispatch a
 * logout. On success the CodePasswordType picks the follow-up event, then StopController is
 * dispatched and the screen closes.
 */
package com.garrorel.app.components.settings.codePassword

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.garrorel.app.R
import com.garrorel.app.components.auth.AuthEvents
import com.garrorel.app.components.profile.UserProfileEvents
import com.garrorel.app.components.settings.codePasswordSettings.CodePasswordSettingsEvents
import com.garrorel.app.components.settings.codePasswordSettings.CodePasswordType
import com.garrorel.app.core.BaseScreen
import com.garrorel.app.core.events.EventBus
import com.garrorel.app.extentions.doOnTextChanged
import com.garrorel.app.extentions.showSoftKeyboard
import com.garrorel.app.utils.AppStorage

class CodePasswordScreen(val storage: AppStorage) : BaseScreen() {

    companion object {
        /**
         * Once this many wrong entries have been counted, the next wrong one runs forgetPassword
         * instead of showing an error.
         */
        private const val ATTEMPTS = 5
        private const val VIBRATION_DURATION = 300L
    }

    private var attemptCount = 0
    var messageText: String? = null
    var codePasswordType: CodePasswordType = CodePasswordType.SETTINGS_SCREEN
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.screen_code_password, container, false)
    }

    private val viewsArray = mutableListOf<ImageView>()
    /**
     * Empty means the next four digits are a first entry; once set, the next four go to
     * passwordRepeat.
     */
    var password = ""
    private var passwordRepeat = ""

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setClosable(true)
        requireView().findViewById<ImageView>(R.id.backToolbar).setOnClickListener {
            closeSelf()
        }
        // setupPasswordView fills viewsArray before setupIndication starts drawing into it.
        setupPasswordView()
        setupIndication()
        requireView().findViewById<EditText>(R.id.edCodePassword).showSoftKeyboard()
        requireView().findViewById<EditText>(R.id.edCodePassword).setText("")
        updateText()
        requireView().findViewById<TextView>(R.id.tvForgetPassword).setOnClickListener {
            forgetPassword()
        }
        // The screen waits for the component's confirmation of a newly set code before finishing.
        eventManager.listen(CodePasswordEvents.CodePasswordChanged::class.java)
    }

    /**
     * Clears the saved credentials and the code, turns off both remember flags and marks the code
     * for restoring, then dispatches the logout event.
     */
    private fun forgetPassword() {
        storage.cc = ""
        storage.pass = ""
        storage.codePassword = ""
        storage.rememberPassword = false
        storage.rememberCodePassword = false
        storage.restoreCodePassword = true

        eventManager.dispatch(AuthEvents.Logout())
    }

    override fun onResume() {
        updateText()
        super.onResume()
    }

    private fun updateText() {
        when (codePasswordType) {
            CodePasswordType.CORAL_WALLET -> {
                requireView().findViewById<TextView>(R.id.toolbarTitle).text =
                    getString(R.string.profile_coral_wallet)
            }
            CodePasswordType.SETTINGS_SCREEN, CodePasswordType.RESTORE_PASSWORD -> {
                requireView().findViewById<TextView>(R.id.toolbarTitle).text =
                    getString(R.string.settings_code_password)
            }
        }
        requireView().findViewById<TextView>(R.id.codePasswordTitle).text =
            messageText ?: getString(R.string.settings_enter_code_password)
    }

    private fun checkPasswordInput(input: String) {
        if (password.isEmpty()) {
            password = input
            checkIsPasswordCorrect()
        } else {
            passwordRepeat = input
            checkIsRepeatedPasswordCorrect()
        }
    }

    /**
     * A matching repeat is sent only when no code is stored; the remember flag is cleared before
     * the change request, and the screen closes later from handleEvents.
     */
    private fun checkIsRepeatedPasswordCorrect() {
        if (password == passwordRepeat) {
            if (storage.codePassword.isEmpty()) {
                storage.rememberCodePassword = false
                eventManager.dispatch(CodePasswordEvents.ChangeCodePassword(password))
            }
        } else {
            // A mismatch clears both entries in onPasswordError, so the user starts again from the
            // first entry.
            onPasswordError(getString(R.string.settings_set_code_password_error))
        }
    }

    private fun checkIsPasswordCorrect() {
        if (storage.codePassword.isEmpty()) {
            // No code stored yet: the entered code is new and has to be repeated
            requireView().findViewById<EditText>(R.id.edCodePassword).setText("")
            requireView().findViewById<TextView>(R.id.codePasswordTitle).text =
                getString(R.string.settings_repeat_code_password)
            // Rebuilding the circles shows four empty ones for the repeat while password keeps the
            // first entry.
            setupPasswordView()
        } else {
            if (password == storage.codePassword) {
                onCorrectPasswordEntered()
            } else {
                // Example: the first five wrong entries raise attemptCount from 0 to 5 and show an
                // error each time; the sixth finds 5 < 5 false, resets the count and runs
                // forgetPassword.
                if (attemptCount < ATTEMPTS) {
                    attemptCount++
                    onPasswordError(getString(R.string.settings_code_password_error))
                } else {
                    attemptCount = 0
                    forgetPassword()
                }
            }
        }
    }

    private fun onCorrectPasswordEntered() {
        // Each branch dispatches its follow-up event first, then StopController and closeSelf;
        // CORAL_WALLET also sets rememberCodePassword and RESTORE_PASSWORD clears
        // restoreCodePassword.
        when (codePasswordType) {
            CodePasswordType.CORAL_WALLET -> {
                storage.rememberCodePassword = true
                eventManager.dispatch(UserProfileEvents.RightCodePassword())
                eventManager.dispatch(CodePasswordEvents.StopController)
                closeSelf()
            }
            CodePasswordType.SETTINGS_SCREEN -> {
                eventManager.dispatch(CodePasswordSettingsEvents.OpenCodePasswordSettingsScreen)
                eventManager.dispatch(CodePasswordEvents.StopController)
                closeSelf()
            }
            CodePasswordType.RESTORE_PASSWORD -> {
                storage.restoreCodePassword = false
                eventManager.dispatch(CodePasswordSettingsEvents.CodePasswordRestored)
                eventManager.dispatch(CodePasswordEvents.StopController)
                closeSelf()
            }

        }
    }

    override fun handleEvents(event: EventBus.Event) {
        when (event) {
            is CodePasswordEvents.CodePasswordChanged -> {
                // Reached after the backend accepted a new code, so that code counts as entered
                // correctly.
                onCorrectPasswordEntered()
            }
        }
    }

    private fun onPasswordError(text: String) {
        val vibrator: Vibrator? =
            requireContext().getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?
        if (Build.VERSION.SDK_INT >= 26) {
            vibrator?.vibrate(VibrationEffect.createOneShot(VIBRATION_DURATION, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            vibrator?.vibrate(VIBRATION_DURATION)
        }
        // Both entries are cleared so the next input is treated as a first entry again.
        password = ""
        passwordRepeat = ""
        requireView().findViewById<EditText>(R.id.edCodePassword).setText("")
        requireView().findViewById<TextView>(R.id.codePasswordTitle).text = text
        setupPasswordView()
    }

    private fun setupPasswordView() {
        // Clearing the container and the list first keeps repeated calls from stacking extra
        // circles.
        requireView().findViewById<LinearLayout>(R.id.passwordContainer).removeAllViews()
        viewsArray.removeAll(viewsArray)

        val paddingPx =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12f, resources.displayMetrics)

        // Four circles, one per digit, with a 12 dp gap converted to pixels after each but the
        // last.
        for (i in 0..3) {
            val layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )

            layoutParams.marginEnd = if (i == 3) 0 else paddingPx.toInt()

            val imageView = ImageView(context)
            imageView.layoutParams = layoutParams
            imageView.setImageDrawable(resources.getDrawable(R.drawable.ic_circle_empty))
            imageView.setOnClickListener {
                requireView().findViewById<EditText>(R.id.edCodePassword).showSoftKeyboard()
            }
            viewsArray.add(imageView)
            requireView().findViewById<LinearLayout>(R.id.passwordContainer).addView(imageView)
        }
    }

    private fun setupIndication() {
        requireView().findViewById<EditText>(R.id.edCodePassword).doOnTextChanged { text ->
            when (text?.length) {
                null -> {}
                0 -> viewsArray.forEach {
                    it.setImageDrawable(
                        resources.getDrawable(
                            R.drawable.ic_circle_empty
                        )
                    )
                }
                // Exactly four characters fill every circle and submit the entry for checking.
                4 -> {
                    viewsArray.forEach {
                        it.setImageDrawable(
                            resources.getDrawable(
                                R.drawable.ic_circle_solid
                            )
                        )
                    }
                    checkPasswordInput(text.toString())
                }
                else -> {
                    // Example: with two characters circles 0 and 1 are filled and 2 and 3 emptied;
                    // with five or more all four are filled and nothing is submitted.
                    viewsArray.forEachIndexed { index, it ->
                        if (index < text!!.length) {
                            it.setImageDrawable(resources.getDrawable(R.drawable.ic_circle_solid))
                        } else it.setImageDrawable(resources.getDrawable(R.drawable.ic_circle_empty))
                    }
                }
            }

        }
    }
}
