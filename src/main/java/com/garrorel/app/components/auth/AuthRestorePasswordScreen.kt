/*
 * Lets the user request a password restore by entering a card number and an email, then reports
 * the result through alerts. onViewCreated sets up keyboard-driven scrolling and live validation
 * of both fields. It also wires a restore button that dispatches a ChangePasswordRequest on the
 * event manager and then disables itself. handleEvents then receives CoreEvents.Success or Error:
 * success shows a confirmation alert and finishes the screen, while error picks a message by HTTP
 * code and re-enables the button. The keyboard listener registered in onViewCreated is released in
 * onDestroyView, so onViewCreated must run before the view is destroyed.
 */
package com.garrorel.app.components.auth

import android.app.Activity
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.text.Editable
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
import com.garrorel.app.extentions.convertDpToPx
import com.garrorel.app.extentions.gone
import com.garrorel.app.extentions.hideKeyboard
import com.garrorel.app.extentions.isValidEmail
import com.garrorel.app.extentions.visible
import com.garrorel.app.utils.AppStorage
import com.garrorel.app.views.WorkaroundScrollView
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener
import net.yslibrary.android.keyboardvisibilityevent.Unregistrar

/**
 * Holds the app storage so that the stored device identifier can be passed to the recovery screen
 * metric call when the view is created.
 */
class AuthRestorePasswordScreen(
    val storage: AppStorage
) : BaseScreen() {

    companion object {
        /**
         * Drawable levels set on the field backgrounds: 0 for an empty or invalid field, 1 for a
         * valid one.
         */
        private const val BACKGROUND_LEVEL_EMPTY = 0
        private const val BACKGROUND_LEVEL_VALID = 1
    }

    /**
     * Assigned in onViewCreated and unregistered in onDestroyView; reading this lateinit property
     * before it is assigned throws, so onDestroyView depends on onViewCreated having run.
     */
    private lateinit var unregistrar: Unregistrar

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.screen_auth_restore_password, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        YandexMetrics.recoveryScreen(storage.deviceImei)
        setClosable(true)

        val scrollView = requireView().findViewById<WorkaroundScrollView>(R.id.scroll)
        // Scrolling starts disabled and is only turned on while the soft keyboard is open.
        scrollView.setEnableScrolling(false)

        // When the keyboard opens, scrolling is enabled and the content is scrolled to 85 dp
        // converted to pixels, or 0 if the context is gone. When it closes, the view returns to
        // the top and scrolling is locked again.
        unregistrar = KeyboardVisibilityEvent.registerEventListener(activity as Activity, object : KeyboardVisibilityEventListener {
            override fun onVisibilityChanged(isOpen: Boolean) {
                if (isOpen){
                    requireView().findViewById<WorkaroundScrollView>(R.id.scroll).setEnableScrolling(true)
                    requireView().findViewById<WorkaroundScrollView>(R.id.scroll).scrollTo(0, context?.convertDpToPx(85f) ?: 0)
                } else {
                    requireView().findViewById<WorkaroundScrollView>(R.id.scroll).scrollTo(0, 0)
                    requireView().findViewById<WorkaroundScrollView>(R.id.scroll).setEnableScrolling(false)
                }
            }
        })

        // One watcher is shared by both fields because the button state depends on both: an edit
        // in either field re-checks the card length and the email format together.
        val onFormEditTextFocusChangeListener = object : TextWatcher {

            override fun afterTextChanged(p0: Editable?) {

            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                // The card field counts as valid only at 6 or 7 characters: "123456" passes, while
                // "12345" and "12345678" fail.
                val isCardValid = requireView().findViewById<EditText>(R.id.cc).text.length in 6..7
                val isEmailValid = requireView().findViewById<EditText>(R.id.email).text.isValidEmail()

                // A valid card raises the background level and shows the tick image; otherwise
                // both are reset to the empty state.
                if(isCardValid) {
                    requireView().findViewById<EditText>(R.id.cc).background.level = BACKGROUND_LEVEL_VALID
                    requireView().findViewById<ImageView>(R.id.ivTickCardClub).visible()
                } else if(!isCardValid) {
                    requireView().findViewById<EditText>(R.id.cc).background.level = BACKGROUND_LEVEL_EMPTY
                    requireView().findViewById<ImageView>(R.id.ivTickCardClub).gone()
                }

                if(isEmailValid) {
                    requireView().findViewById<EditText>(R.id.email).background.level = BACKGROUND_LEVEL_VALID
                } else {
                    requireView().findViewById<EditText>(R.id.email).background.level = BACKGROUND_LEVEL_EMPTY
                }

                // Restore is enabled only while both checks pass, for example a 7-character card
                // together with a well-formed email.
                requireView().findViewById<Button>(R.id.btRestore).isEnabled = ((isCardValid) && (isEmailValid))
            }

        }
        requireView().findViewById<EditText>(R.id.cc).addTextChangedListener(onFormEditTextFocusChangeListener)
        requireView().findViewById<EditText>(R.id.email).addTextChangedListener(onFormEditTextFocusChangeListener)

        // A separate listener that only handles styling: an empty field gets no letter spacing and
        // the medium font, and any text switches it to 0.5 em spacing and the semibold font.
        requireView().findViewById<EditText>(R.id.cc).doOnTextChanged { text ->
            val isEmpty = text.isNullOrEmpty()
            // letterSpacing exists on TextView only from API 21, hence the version check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val letterSpacing = if (isEmpty) 0f else 0.5f
                requireView().findViewById<EditText>(R.id.cc).letterSpacing = letterSpacing
            }
            // The font change is skipped while the fragment has no context.
            context?.let {
                val font = if (isEmpty)
                    ResourcesCompat.getFont(it, R.font.montserrat_medium)
                else
                    ResourcesCompat.getFont(it, R.font.montserrat_semi_bold)
                requireView().findViewById<EditText>(R.id.cc).typeface = Typeface.create(font, Typeface.NORMAL)
            }
        }


        requireView().findViewById<ImageView>(R.id.ivBack).setOnClickListener {
            hideKeyboard()
            closeSelf()
        }

        // Dispatches the request with the card text, the email text and this screen, then disables
        // the button; only the Error branch below turns it back on.
        requireView().findViewById<Button>(R.id.btRestore).setOnClickListener {
            hideKeyboard()
            eventManager.dispatch(AuthEvents.ChangePasswordRequest(requireView().findViewById<EditText>(R.id.cc).text.toString(), requireView().findViewById<EditText>(R.id.email).text.toString(), this@AuthRestorePasswordScreen))
            (it as Button).isEnabled = false
        }

        // Subscribes this screen to result events, which are then delivered to handleEvents.
        eventManager.listen(CoreEvents.Success::class.java, this)
        eventManager.listen(CoreEvents.Error::class.java, this)
    }

    override fun handleEvents(event: EventBus.Event) {
        when (event) {
            is CoreEvents.Success -> {
                safe {
                    // Confirmation alert with the entered email inserted into the message; the
                    // email is read from the field here, before finish() runs.
                    eventManager.dispatch(
                            CoreEvents.ShowAlert(
                                    getString(R.string.text_for_password_restore_title),
                                    getString(R.string.text_for_password_restore_message, requireView().findViewById<EditText>(R.id.email).text.toString()),
                                    getString(R.string.btn_ok),
                                    true,
                                    null,
                                    null,
                                    {
                                        // Callback passed with the alert: clears and unfocuses
                                        // both fields, using view?. because the view may already
                                        // be gone when it runs.
                                        view?.findViewById<EditText>(R.id.cc)?.setText("")
                                        view?.findViewById<EditText>(R.id.email)?.setText("")
                                        view?.findViewById<EditText>(R.id.cc)?.clearFocus()
                                        view?.findViewById<EditText>(R.id.email)?.clearFocus()
                                    })
                    )
                    // The controller opens the code screen next.
                    finish()
                }
            }
            is CoreEvents.Error -> {
                val showAlertEvent: CoreEvents.ShowAlert

                // HTTP 400 maps to the wrong-data message; any other code, or a missing backend
                // error, gets the generic server error text.
                when (event.backendError?.httpCode) {
                    400 -> {
                        showAlertEvent = CoreEvents.ShowAlert(
                                getString(R.string.text_for_password_restore_error),
                                getString(R.string.text_for_error_wrong_data_email),
                                getString(R.string.btn_ok)
                        )
                    }
                    else -> {
                        showAlertEvent = CoreEvents.ShowAlert(
                                getString(R.string.text_for_password_restore_error),
                                getString(R.string.text_for_error_server),
                                getString(R.string.btn_ok)
                        )
                    }
                }

                eventManager.dispatch(showAlertEvent)
                safe {
                   // Re-enables restore so the user can retry after the error alert.
                   requireView().findViewById<Button>(R.id.btRestore).isEnabled = true
                }
            }
            else -> {
                // Events other than Success and Error are passed on to the base screen.
                super.handleEvents(event)
            }
        }
    }

    // Calls body with the current text on every change.
    private fun EditText.doOnTextChanged(body: (CharSequence?) -> Unit) {
        addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                body(p0)
            }

            override fun afterTextChanged(p0: Editable?) {

            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }
        })
    }

    override fun onDestroyView() {
        // Unregisters the keyboard listener before the base class tears down the view.
        unregistrar.unregister()
        super.onDestroyView()
    }
}
