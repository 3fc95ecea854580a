/*
 * Runs the language-selection flow. run subscribes to the results, requests the language list
 * using the stored langId and starts the progress bar. LanguagesReceived turns the map into
 * Language objects for the lazily built screen and opens it. LanguagesUpdated closes the screen
 * and stops the controller.
 */
package com.garrorel.app.components.settings.language

import com.garrorel.app.components.loader.LoaderEvents
import com.garrorel.app.core.BaseController
import com.garrorel.app.core.BaseScreen
import com.garrorel.app.core.CoreEvents
import com.garrorel.app.core.events.EventBus
import com.garrorel.app.models.data.Language

class LanguagesController : BaseController() {

    private val screen: LanguagesScreen by lazy {
        LanguagesScreen(storage)
    }

    override fun run() {
        eventManager.listen(LanguagesEvents.LanguagesReceived::class.java)
        eventManager.listen(LanguagesEvents.LanguagesUpdated::class.java)
        eventManager.listen(CoreEvents.Error::class.java)

        eventManager.dispatch(LanguagesEvents.LanguagesRequest(storage.langId))
        eventManager.dispatch(LoaderEvents.StartProgressBar())
    }

    override fun handleEvents(event: EventBus.Event) {
        if (event is LanguagesEvents.LanguagesReceived) {
            eventManager.dispatch(LoaderEvents.StopProgressBar())
            // Each map entry becomes one Language built from its value and key. It is marked
            // selected when the stored consultant-language text contains that value,
            // case-sensitively. With "English, French" stored, "French" is selected and "German"
            // is not.
            screen.languages = event.languages
                .keys
                .map {
                    Language(
                        event.languages.getValue(it),
                        it
                    ).apply {
                        isSelected = screen.storage.consultantLanguages.contains(event.languages.getValue(it), false)
                    }
                }
            openScreen(screen::class.java.name)
        } else if (event is LanguagesEvents.LanguagesUpdated) {
            closeScreen(screen)
            stop()
        }
    }

    override fun createScreen(screenTag: String): BaseScreen = screen
}
