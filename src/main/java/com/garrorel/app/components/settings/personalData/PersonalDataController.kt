/*
 * Drives the personal-data settings flow through the event bus. run registers the listeners,
 * requests the info and starts the progress bar. When the info arrives, handleEvents stops the
 * bar, fills the screen's PersonalData and opens the screen. PersonalDataUpdated closes that
 * screen and stops the controller. The screen is built lazily once and createScreen returns it for
 * any tag, so openScreen and closeScreen act on one instance.
 */
package com.garrorel.app.components.settings.personalData

import com.garrorel.app.components.loader.LoaderEvents
import com.garrorel.app.components.settings.SettingsEvents
import com.garrorel.app.core.BaseController
import com.garrorel.app.core.BaseScreen
import com.garrorel.app.core.CoreEvents
import com.garrorel.app.core.events.EventBus
import com.garrorel.app.models.data.PersonalData

class PersonalDataController: BaseController() {

    private val screen: PersonalDataScreen by lazy {
        PersonalDataScreen(storage)
    }

    override fun run() {
        eventManager.listen(PersonalDataEvents.PersonalDataInfoReceived::class.java)
        eventManager.listen(SettingsEvents.PersonalDataUpdated::class.java)
        eventManager.listen(CoreEvents.Error::class.java)
        eventManager.dispatch(PersonalDataEvents.PersonalDataInfoRequest)
        eventManager.dispatch(LoaderEvents.StartProgressBar())
    }

    override fun handleEvents(event: EventBus.Event) {
        when (event) {

            is PersonalDataEvents.PersonalDataInfoReceived -> {
                eventManager.dispatch(LoaderEvents.StopProgressBar())
                // The backend field names differ from the model's: lastName becomes surname and
                // secondName becomes patronymics.
                screen.data = PersonalData().apply {
                    surname = event.info.lastName
                    birthday = event.info.birthday
                    name = event.info.name
                    city = event.info.city
                    address = event.info.address
                    patronymics = event.info.secondName
                }
                // The screen's class name is the tag, and createScreen ignores the tag and hands
                // back the lazily built screen.
                openScreen(screen.javaClass.name)
            }
            is SettingsEvents.PersonalDataUpdated -> {
                closeScreen(screen)
                stop()
            }
        }
    }

    override fun createScreen(screenTag: String): BaseScreen {
        return screen
    }
}
