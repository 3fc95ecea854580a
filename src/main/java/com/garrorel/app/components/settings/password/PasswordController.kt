/*
 * Runs the password-change flow. run subscribes to events, then opens the screen under its class
 * name, and createScreen returns the one lazy instance for any tag. A PersonalDataUpdated event
 * closes the screen and stops the controller.
 */
package com.garrorel.app.components.settings.password

import com.garrorel.app.components.settings.SettingsEvents
import com.garrorel.app.core.BaseController
import com.garrorel.app.core.BaseScreen
import com.garrorel.app.core.CoreEvents
import com.garrorel.app.core.events.EventBus.Event

internal class PasswordController : BaseController() {

    private val screen: PasswordScreen by lazy { PasswordScreen(storage) }

    override fun run() {
        eventManager.listen(SettingsEvents.PersonalDataUpdated::class.java)
        eventManager.listen(CoreEvents.Error::class.java)

        openScreen(screen::class.java.name)
    }

    override fun handleEvents(event: Event) {
        when (event) {
            is SettingsEvents.PersonalDataUpdated -> {
                closeScreen(screen)
                stop()
            }
        }
    }

    override fun createScreen(screenTag: String): BaseScreen = screen
}
