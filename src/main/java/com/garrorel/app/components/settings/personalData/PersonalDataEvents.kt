/*
 * Event pair for the personal-data request and its InfoResponse reply.
 */
package com.garrorel.app.components.settings.personalData

import com.garrorel.app.core.events.EventBus
import com.garrorel.app.models.data.InfoResponse

class PersonalDataEvents {
    object PersonalDataInfoRequest: EventBus.Event()
    class PersonalDataInfoReceived(val info: InfoResponse): EventBus.Event()
}
