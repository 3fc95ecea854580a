/*
 * Drives the notification settings screen. run asks the component for the current settings and
 * shows the loader. When the info arrives, handleEvents hands it to the screen and opens that
 * screen.
 */
package com.garrorel.app.components.settings.notifications

import com.garrorel.app.components.loader.LoaderEvents
import com.garrorel.app.core.BaseController
import com.garrorel.app.core.BaseScreen
import com.garrorel.app.core.CoreEvents
import com.garrorel.app.core.events.EventBus

class NotificationsSettingsController : BaseController() {
    /**
     * The screen is built once, on first use. createScreen returns this same instance for any tag,
     * so the screen shows the info assigned in handleEvents.
     */
    private val screen: NotificationsSimpleSettingsScreen by lazy {
        NotificationsSimpleSettingsScreen(storage)
    }

    internal override fun run() {
        eventManager.listen(NotificationsSettingsEvents.NotificationsInfoReceived::class.java)
        eventManager.listen(CoreEvents.Error::class.java)
        eventManager.dispatch(NotificationsSettingsEvents.NotificationsInfoRequest)
        eventManager.dispatch(LoaderEvents.StartProgressBar())
    }

    override fun handleEvents(event: EventBus.Event) {
        if (event is NotificationsSettingsEvents.NotificationsInfoReceived) {
            // The progress bar started in run is stopped here when the info arrives, or by the
            // component when the request fails.
            eventManager.dispatch(LoaderEvents.StopProgressBar())
            // The info is assigned before openScreen, so the screen has data when it is shown.
            screen.notificationsInfo = event.info
            openScreen(screen::class.java.name)
        }
    }

    override fun createScreen(screenTag: String): BaseScreen {
        return screen
    }
}
