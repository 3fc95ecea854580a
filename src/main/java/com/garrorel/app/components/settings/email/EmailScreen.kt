/*
 * Lets the user type a new email twice and submit it. Each text change stores the field's value
 * and re-runs checkEmail, which enables the apply button only for a matching, changed,
 * address-shaped entry. The button starts the progress bar and dispatches an UpdatePersonalData
 * event that carries only the new email. A later ErrorUpdating event stops the progress bar and
 * shows an alert. onResume clears both fields and disables the button each time the screen comes
 * back.
 */
package com.garrorel.app.components.settings.email

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.garrorel.app.R
import com.garrorel.app.components.loader.LoaderEvents
import com.garrorel.app.components.settings.SettingsEvents
import com.garrorel.app.core.BaseScreen
import com.garrorel.app.core.CoreEvents
import com.garrorel.app.core.events.EventBus
import com.garrorel.app.extentions.doOnTextChanged
import com.garrorel.app.extentions.hideKeyboard
import com.garrorel.app.models.data.PersonalData
import com.garrorel.app.models.data.PersonalDataType
import com.garrorel.app.utils.AppStorage

class EmailScreen(
    val storage: AppStorage,
    private val currentEmail: String
) : BaseScreen() {

    /**
     * Latest text of each input, kept current by the text listeners and read by checkEmail and the
     * apply click.
     */
    private var email: String = ""
    private var emailAgain: String = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.screen_email, container, false)
    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume, so any earlier entry is dropped and the button stays disabled
        // until checkEmail passes again.
        requireView().findViewById<EditText>(R.id.edEmail).setText("")
        requireView().findViewById<EditText>(R.id.edEmailAgain).setText("")
        requireView().findViewById<Button>(R.id.btnApplyChanges).isEnabled = false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setClosable(true)

        requireView().findViewById<ImageView>(R.id.backPhone).setOnClickListener {
            closeSelf()
        }

        val tvCurrentEmail = requireView().findViewById<TextView>(R.id.tvCurrentEmail)
        tvCurrentEmail.text = currentEmail

        requireView().findViewById<LinearLayout>(R.id.container).setOnClickListener {
            hideKeyboard()
        }

        requireView().findViewById<EditText>(R.id.edEmail).doOnTextChanged {
            email = it.toString()
            checkEmail()
        }

        requireView().findViewById<EditText>(R.id.edEmailAgain).doOnTextChanged {
            emailAgain = it.toString()
            checkEmail()
        }

        // Sends only the email field, tagged PERSONAL. The progress bar started here is stopped
        // either by the controller on SettingsScreenUpdated or by handleEvents on ErrorUpdating.
        requireView().findViewById<Button>(R.id.btnApplyChanges).setOnClickListener {
            eventManager.dispatch(LoaderEvents.StartProgressBar())
            eventManager.dispatch(
                SettingsEvents.UpdatePersonalData(
                    PersonalData(email = email),
                    PersonalDataType.PERSONAL
                )
            )
        }

        eventManager.listen(CoreEvents.FinishScreen::class.java, this)
        eventManager.listen(SettingsEvents.ErrorUpdating::class.java)
    }

    private fun checkEmail() {
        val valid = emailAgain.isNotEmpty()
                && email == emailAgain
                && email != currentEmail
                && Regex(".+@.+\\...+").containsMatchIn(email)
        requireView().findViewById<Button>(R.id.btnApplyChanges).isEnabled = valid
    }

    override fun handleEvents(event: EventBus.Event) {
        if (event is SettingsEvents.ErrorUpdating) {
            eventManager.dispatch(LoaderEvents.StopProgressBar())
            eventManager.dispatch(
                CoreEvents.ShowAlert(
                    getString(R.string.settings_update_error_title),
                    getString(R.string.settings_update_error, event.error),
                    getString(R.string.btn_ok),
                    true
                )
            )
        }
    }

}
