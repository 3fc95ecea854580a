/*
 * Lets the user enter a handle for one messenger and sends it as a personal data update. The
 * toolbar shows the title given by the controller, and the text field feeds the messenger value
 * and enables the apply button. A click starts the progress bar and dispatches UpdatePersonalData
 * with only the matching field set.
 */
package com.garrorel.app.components.settings.messenger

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
import com.garrorel.app.extentions.doOnTextChanged
import com.garrorel.app.extentions.hideKeyboard
import com.garrorel.app.models.data.PersonalData
import com.garrorel.app.models.data.PersonalDataType
import com.garrorel.app.utils.AppStorage

class MessengerScreen(val storage: AppStorage, private val messengerTitle: String) : BaseScreen() {
    private var messenger: String = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.screen_mesenger, container, false)
    }

    /**
     * Runs on every resume, so returning to the screen starts with an empty field and a disabled
     * apply button.
     */
    override fun onResume() {
        super.onResume()
        requireView().findViewById<EditText>(R.id.edMessenger).setText("")
        requireView().findViewById<Button>(R.id.btnApplyChanges).isEnabled = false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setClosable(true)
        requireView().findViewById<ImageView>(R.id.backPhone).setOnClickListener { closeSelf() }
        requireView().findViewById<TextView>(R.id.toolbarTitle).text = messengerTitle

        requireView().findViewById<LinearLayout>(R.id.container).setOnClickListener {
            hideKeyboard()
        }

        requireView().findViewById<EditText>(R.id.edMessenger).doOnTextChanged { text ->
            messenger = text.toString()
            // The button is enabled only while the field holds at least one character.
            requireView().findViewById<Button>(R.id.btnApplyChanges).isEnabled = messenger.isNotEmpty()
        }

        requireView().findViewById<Button>(R.id.btnApplyChanges).setOnClickListener {
            eventManager.dispatch(LoaderEvents.StartProgressBar())
            // Only the field matching the screen's messenger title is filled in
            val data = PersonalData().apply {
                // Titles are compared with localized strings, so a title that matches none of the
                // four leaves every field of data unset while the update is still sent.
                when (messengerTitle) {
                    getString(R.string.telegram) -> telegram = messenger
                    getString(R.string.skype) -> skype = messenger
                    getString(R.string.whatsapp) -> whatsapp = messenger
                    getString(R.string.viber) -> viber = messenger
                }
            }
            eventManager.dispatch(SettingsEvents.UpdatePersonalData(data, PersonalDataType.OTHER))
        }

        // Registers this screen as the receiver of FinishScreen events.
        eventManager.listen(CoreEvents.FinishScreen::class.java, this)
    }
}
