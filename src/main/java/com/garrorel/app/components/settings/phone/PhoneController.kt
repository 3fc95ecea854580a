/*
 * Shows PhoneScreen for changing the phone number and tears it down when SettingsScreenUpdated
 * arrives. On that event it first stops the progress bar that the screen's apply button started.
 * The screen is built lazily with the current number, and createScreen returns it for any tag, so
 * open and close act on one instance.
 */
package com.garrorel.app.components.settings.phone

import com.garrorel.app.components.loader.LoaderEvents
import com.garrorel.app.components.settings.SettingsEvents
import com.garrorel.app.core.BaseController
import com.garrorel.app.core.BaseScreen
import com.garrorel.app.core.CoreEvents
import com.garrorel.app.core.events.EventBus

class PhoneController(val phone: String): BaseController() {

    private val screen: PhoneScreen by lazy {
        PhoneScreen(storage, phone)
    }

    override fun run() {
        eventManager.listen(SettingsEvents.SettingsScreenUpdated::class.java)
        eventManager.listen(CoreEvents.Error::class.java)
        openScreen(screen.javaClass.name)
    }

    override fun handleEvents(event: EventBus.Event) {
        when (event) {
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
