/*
 * Runs the email-change flow. run subscribes to settings-updated, personal-data-updated and error
 * events, then opens the single lazily built EmailScreen. When SettingsScreenUpdated arrives, the
 * controller stops the progress bar, closes that screen and stops itself.
 */
package com.garrorel.app.components.settings.email

import com.garrorel.app.components.loader.LoaderEvents
import com.garrorel.app.components.settings.SettingsEvents
import com.garrorel.app.core.BaseController
import com.garrorel.app.core.BaseScreen
import com.garrorel.app.core.CoreEvents
import com.garrorel.app.core.events.EventBus

class EmailController(
    val email: String
) : BaseController() {

    /**
     * Built on first use and then reused, so createScreen and closeScreen work on the same
     * instance.
     */
    private val screen: EmailScreen by lazy {
        EmailScreen(storage, email)
    }

    override fun run() {
        eventManager.listen(SettingsEvents.SettingsScreenUpdated::class.java)
        eventManager.listen(SettingsEvents.PersonalDataUpdated::class.java)
        eventManager.listen(CoreEvents.Error::class.java)
        openScreen(screen::class.java.name)
    }

    override fun handleEvents(event: EventBus.Event) {
        if (event is SettingsEvents.SettingsScreenUpdated) {
            eventManager.dispatch(LoaderEvents.StopProgressBar())
            closeScreen(screen)
            stop()
        }
    }

    override fun createScreen(screenTag: String): BaseScreen = screen

}
