/*
 * Fetches the user profile before showing the profile settings screen. run registers a one-time
 * listener for the profile reply, starts the progress bar and requests the profile. When the reply
 * arrives, handleEvents syncs it into the screen, opens the screen and stops the progress bar.
 */
package com.garrorel.app.components.settings.profile

import com.garrorel.app.components.loader.LoaderEvents
import com.garrorel.app.components.profile.UserProfileEvents
import com.garrorel.app.core.BaseController
import com.garrorel.app.core.BaseScreen
import com.garrorel.app.core.events.EventBus

class ProfileSettingsController : BaseController() {

    /**
     * A single lazy instance, which createScreen also returns.
     */
    private val screen by lazy { ProfileSettingsScreen(storage) }

    override fun run() {
        eventManager.listenOnce(UserProfileEvents.ProfileReceived::class.java)
        eventManager.dispatch(LoaderEvents.StartProgressBar())
        eventManager.dispatch(UserProfileEvents.RequestProfile(true))
    }

    override fun handleEvents(event: EventBus.Event) {
        when(event) {
            is UserProfileEvents.ProfileReceived -> {
                screen.syncProfile(event.profile)
                openScreen(screen::class.java.name)
                eventManager.dispatch(LoaderEvents.StopProgressBar())
            }
        }
    }

    override fun createScreen(screenTag: String): BaseScreen {
        return this.screen
    }
}
