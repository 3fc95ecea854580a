/*
 * Screen where the user sets a new password after a recovery step, then submits it through the
 * event bus. init stores the cc and restoreCode values that the submit button later sends, so it
 * must run before that button is tapped. One text watcher on both fields recolours them and
 * enables the button only when they match. The screen listens for CoreEvents.Success and
 * CoreEvents.Error: success closes it, and an error shows an alert and lets the user retry. A
 * keyboard listener, registered in onViewCreated and removed in onDestroyView, scrolls the form
 * while the keyboard is open.
 */
package com.garrorel.app.components.auth

import android.app.Activity
import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import androidx.core.content.res.ResourcesCompat
import com.garrorel.app.R
import com.garrorel.app.YandexMetrics
import com.garrorel.app.core.BaseScreen
import com.garrorel.app.core.CoreEvents
import com.garrorel.app.core.events.EventBus
import com.garrorel.app.extentions.toPx
import com.garrorel.app.utils.AppStorage
import com.garrorel.app.views.WorkaroundScrollView
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener
import net.yslibrary.android.keyboardvisibilityevent.Unregistrar

class AuthChangePasswordScreen(val storage: AppStorage) : BaseScreen() {

    companion object {
        private const val BACKGROUND_LEVEL_EMPTY = 0
        private const val BACKGROUND_LEVEL_VALID = 1
    }

    /**
     * Set in onViewCreated and used in onDestroyView, so onDestroyView depends on onViewCreated
     * having run first.
     */
    lateinit var unregistrar: Unregistrar
    /**
     * Starts empty and is only replaced by init; if init is never called, the dispatched
     * ChangePassword carries empty strings.
     */
    private var cc = ""
    private var restoreCode = ""

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.screen_auth_change_password, container, false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setClosable(true)

        (requireView().findViewById(R.id.scroll) as WorkaroundScrollView).setEnableScrolling(false)
        // The scroll view starts locked. Opening the keyboard unlocks it and scrolls down by 50
        // units converted through toPx. Closing the keyboard scrolls back to the top and locks it
        // again.
        unregistrar =
            KeyboardVisibilityEvent.registerEventListener(activity as Activity, object :
                KeyboardVisibilityEventListener {
                override fun onVisibilityChanged(isOpen: Boolean) {
                    if (isOpen) {
                        (requireView().findViewById(R.id.scroll) as WorkaroundScrollView).setEnableScrolling(
                            true
                        )
                        (requireView().findViewById(R.id.scroll) as WorkaroundScrollView).scrollTo(
                            0,
                            50.toPx(resources)
                        )
                    } else {
                        (requireView().findViewById(R.id.scroll) as WorkaroundScrollView).scrollTo(
                            0, 0
                        )
                        (requireView().findViewById(R.id.scroll) as WorkaroundScrollView).setEnableScrolling(
                            false
                        )
                    }
                }
            })
        // One watcher serves both fields, so a change in either field recomputes the state of
        // both.
        val tw: TextWatcher = object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val password = (requireView().findViewById(R.id.password) as EditText).text.length > 0
                val confirmPassword = (requireView().findViewById(R.id.confirm_password) as EditText).text.length > 0
                (requireView().findViewById(R.id.password) as EditText).background.level = when {
                    password -> BACKGROUND_LEVEL_VALID
                    else -> BACKGROUND_LEVEL_EMPTY
                }
                (requireView().findViewById(R.id.confirm_password) as EditText).background.level = when {
                    confirmPassword -> BACKGROUND_LEVEL_VALID
                    else -> BACKGROUND_LEVEL_EMPTY
                }
                // Example: "abc" and "abc" enables the button. "abc" and "" or "abc" and "abd"
                // disables it. Two empty fields also disable it, because of the length checks.
                requireView().findViewById<Button>(R.id.btSetup).isEnabled =
                    password && confirmPassword && ((requireView().findViewById(R.id.password) as EditText).text.toString() == (requireView().findViewById(R.id.confirm_password) as EditText).text.toString())
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable) {}
        }

        (requireView().findViewById(R.id.password) as EditText).addTextChangedListener(tw)
        (requireView().findViewById(R.id.confirm_password) as EditText).addTextChangedListener(tw)

        requireView().findViewById<ImageView>(R.id.ivBack).apply {
            setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    closeSelf()
                }
            })
        }

        requireView().findViewById<ImageView>(R.id.ivPasswordShow).apply {
            setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Only an input type of exactly TYPE_CLASS_TEXT counts as visible. Any other
                    // value, including the password variant, makes this tap reveal the text.
                    if ((requireView().findViewById<EditText>(R.id.password)).inputType == InputType.TYPE_CLASS_TEXT) {
                        this@apply.setImageResource(R.drawable.ic_password_show)
                        showOrHidePassword(
                            this@AuthChangePasswordScreen.requireView()
                                .findViewById<EditText>(R.id.password), false
                        )
                        // Hiding keeps whatever the confirmation field holds, including text
                        // copied in while the password was visible.
                        showOrHidePassword(
                            this@AuthChangePasswordScreen.requireView()
                                .findViewById<EditText>(R.id.confirm_password), false
                        )
                    } else {
                        this@apply.setImageResource(R.drawable.ic_password_hide)
                        showOrHidePassword(
                            this@AuthChangePasswordScreen.requireView()
                                .findViewById<EditText>(R.id.password), true
                        )
                        // While the password is visible, the confirmation mirrors it
                        this@AuthChangePasswordScreen.requireView()
                            .findViewById<EditText>(R.id.confirm_password)
                            .setText(this@AuthChangePasswordScreen.requireView()
                                .findViewById<EditText>(R.id.password).text)
                        // Copying the text fires the shared watcher. The two fields then match, so
                        // the button is enabled if the password is not empty.
                        showOrHidePassword(
                            this@AuthChangePasswordScreen.requireView()
                                .findViewById<EditText>(R.id.confirm_password), true
                        )
                    }
                }

            })
        }

        requireView().findViewById<Button>(R.id.btSetup).apply {
            setOnClickListener(object : View.OnClickListener {
                // The button is disabled before dispatching so repeated taps cannot send duplicate
                // requests. Only an Error event turns it back on. Success finishes the screen.
                override fun onClick(v: View) {
                    (requireView().findViewById<Button>(R.id.btSetup)).isEnabled = false
                    eventManager.dispatch(
                        AuthEvents.ChangePassword(
                            cc,
                            restoreCode,
                            (requireView().findViewById(R.id.password) as EditText).text.toString(),
                            this@AuthChangePasswordScreen
                        )
                    )
                }

            })
        }

        // This screen is registered as the handler for both outcome events, and they arrive in
        // handleEvents.
        eventManager.listen(CoreEvents.Success::class.java, this)
        eventManager.listen(CoreEvents.Error::class.java, this)
    }

    /**
     * Returns this so the caller can chain init onto the constructor when creating the screen.
     */
    fun init(cc: String, restoreCode: String): AuthChangePasswordScreen {
        this.cc = cc
        this.restoreCode = restoreCode

        return this
    }

    override fun handleEvents(event: EventBus.Event) {
        if (event is CoreEvents.Success) {
            // Records a successful recovery keyed by storage.deviceImei before closing the screen.
            YandexMetrics.recoveryResult(storage.deviceImei, true)
            finish()
        } else if (event is CoreEvents.Error) {
            // The alert text depends on the HTTP code. 400 gets the set-new-password message, and
            // every other code gets the server-error message. A null backendError gives a null
            // code, which also takes the else branch. In every case the button is re-enabled
            // afterwards so the user can try again.
            eventManager.dispatch(
                when (event.backendError?.httpCode) {
                    400 -> CoreEvents.ShowAlert(
                        getString(
                            R.string.text_for_password_restore_error
                        ),
                        getString(R.string.text_for_set_new_password_error),
                        getString(R.string.btn_ok)
                    )
                    else -> CoreEvents.ShowAlert(
                        getString(
                            R.string.text_for_password_restore_error
                        ),
                        getString(R.string.text_for_error_server),
                        getString(R.string.btn_ok)
                    )
                }
            )
            (requireView().findViewById<Button>(R.id.btSetup)).isEnabled = true
        } else {
            // Any other event falls through to the base screen's handling.
            super.handleEvents(event)
        }
    }

    private fun showOrHidePassword(editText: EditText, show: Boolean) {
        // Visible mode is plain TYPE_CLASS_TEXT. Hidden mode adds the password variation, and the
        // toggle check above relies on those exact values.
        editText.inputType = if (show) {
            InputType.TYPE_CLASS_TEXT
        } else {
            InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_CLASS_TEXT
        }
        // The font is applied again after every input-type change, so the field keeps the same
        // typeface when switching between masked and plain text.
        editText.typeface = Typeface.create(
            ResourcesCompat.getFont(
                editText.context,
                R.font.montserrat_medium
            ), 0
        )
        // This puts the cursor back at the end of the text after the switch. An empty field is
        // skipped.
        if (!editText.text.isNullOrEmpty()) {
            editText.setSelection(editText.text.length)
        }

    }

    override fun onDestroyView() {
        // Removes the keyboard listener before the view goes away, so its callback cannot call
        // requireView on a destroyed view.
        unregistrar.unregister()
        super.onDestroyView()
    }
}
