/*
 * Opens the messenger screen for the given title and waits for the settings to report an update.
 * On that event it stops the progress bar, closes the screen and stops itself.
 */
package com.garrorel.app.components.settings.messenger

import com.garrorel.app.components.loader.LoaderEvents
import com.garrorel.app.components.settings.SettingsEvents
import com.garrorel.app.core.BaseController
import com.garrorel.app.core.BaseScreen
import com.garrorel.app.core.events.EventBus

class MessengerController(val messengerTitle: String) : BaseController() {

    /**
     * Lazy, so createScreen and the close step in handleEvents work on one and the same screen
     * instance.
     */
    private val screen: MessengerScreen by lazy {
        MessengerScreen(storage, messengerTitle)
    }

    override fun run() {

        eventManager.listen(SettingsEvents.SettingsScreenUpdated::class.java)
        eventManager.listen(SettingsEvents.PersonalDataUpdated::class.java)

        openScreen(screen::class.java.name)
    }

    override fun handleEvents(event: EventBus.Event) {
        when(event){
            is SettingsEvents.SettingsScreenUpdated -> {
                eventManager.dispatch(LoaderEvents.StopProgressBar())
                closeScreen(screen)
                stop()
            }
        }
    }

    override fun createScreen(screenTag: String): BaseScreen {
        return screen
    }
}
