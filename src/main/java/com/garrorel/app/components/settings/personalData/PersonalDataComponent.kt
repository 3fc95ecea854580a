/*
 * Answers PersonalDataInfoRequest events by asking the backend for account info with the stored
 * mobile access token and re-broadcasting the parsed reply as PersonalDataInfoReceived. The
 * listener is registered in init, so the component reacts from the moment it is constructed.
 */
package com.garrorel.app.components.settings.personalData

import com.garrorel.app.backend.BackendInfo
import com.garrorel.app.core.BackendComponent
import com.garrorel.app.core.events.EventBus
import com.garrorel.app.models.data.InfoResponse
import com.garrorel.app.utils.AppStorage

class PersonalDataComponent(private val backend: BackendInfo, private val storage: AppStorage):
    BackendComponent() {

    init {
        eventManager.listen(PersonalDataEvents.PersonalDataInfoRequest::class.java)
    }

    override fun handleEvents(event: EventBus.Event) {
        if(event is PersonalDataEvents.PersonalDataInfoRequest) {
            // The callback turns the InfoResponse into PersonalDataInfoReceived, which
            // PersonalDataController listens for; the request event's code is handed to exec with
            // the call.
            exec(backend.infoJson(storage.mobileAccessToken), event.code, { response: InfoResponse ->
                eventManager.dispatch(PersonalDataEvents.PersonalDataInfoReceived(response))
            })
        }
    }
}
