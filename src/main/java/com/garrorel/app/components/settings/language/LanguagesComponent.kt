/*
 * Makes the language backend calls. A request fetches the available languages and republishes them
 * as LanguagesReceived. An update sends the chosen ids, stores the chosen names as the
 * consultant's languages and then dispatches LanguagesUpdated. Both calls use the stored mobile
 * access token.
 */
package com.garrorel.app.components.settings.language

import com.garrorel.app.backend.BackendInfo
import com.garrorel.app.core.BackendComponent
import com.garrorel.app.core.events.EventBus
import com.garrorel.app.utils.AppStorage

class LanguagesComponent(
    private val backend: BackendInfo,
    private val storage: AppStorage
) : BackendComponent() {

    init {
        eventManager.listen(LanguagesEvents.LanguagesRequest::class.java)
        eventManager.listen(LanguagesEvents.LanguagesUpdate::class.java)
    }

    override fun handleEvents(event: EventBus.Event) {
        if (event is LanguagesEvents.LanguagesRequest) {
            backend.languages(
                storage.mobileAccessToken,
                event.languages
            ).exec(event.code) {
                // A null map in the response becomes an empty one, so listeners always receive a
                // map.
                eventManager.dispatch(LanguagesEvents.LanguagesReceived(it.languages ?: HashMap()))
            }
        } else if (event is LanguagesEvents.LanguagesUpdate) {
            var newLanguages = ""
            var ids = ""
            event.languages.forEach {
                ids += "${it.id},"
                newLanguages += "${it.name}, "
            }
            // Trailing separators are cut off. Ids 3 and 7 named English and French build "3,7,"
            // and "English, French, ", which become "3,7" and "English, French". An empty set
            // leaves both strings empty.
            newLanguages = newLanguages.trim().substringBeforeLast(",")
            ids = ids.substringBeforeLast(",")

            backend.addLanguages(
                storage.mobileAccessToken,
                ids
            ).exec(event.code) {
                storage.consultantLanguages = newLanguages
                eventManager.dispatch(LanguagesEvents.LanguagesUpdated)
            }
        }
    }

}
