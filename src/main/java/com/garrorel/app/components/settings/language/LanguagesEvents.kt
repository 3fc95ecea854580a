/*
 * Groups the language request, result and update events exchanged over the EventBus.
 */
package com.garrorel.app.components.settings.language

import com.garrorel.app.core.events.EventBus
import com.garrorel.app.models.data.Language

@Suppress("UNUSED")
class LanguagesEvents {

    class LanguagesRequest(val languages: String) : EventBus.Event()
    class LanguagesReceived(val languages: HashMap<String,String>) : EventBus.Event()
    class LanguagesUpdate(
        val languages: Set<Language>,
        code: Any?
    ) : EventBus.Event(code)

    /**
     * A single shared instance, since the update result carries no data.
     */
    object LanguagesUpdated : EventBus.Event()
}
