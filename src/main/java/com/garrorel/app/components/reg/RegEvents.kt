/*
 * Declares the registration bus events. RequestAdviser/ReceivedAdviser and Register/Registered
 * pair a request with its answer and pass a code to EventBus.Event, which RegController and the
 * form listener fill with themselves; the rest pass none.
 */
package com.garrorel.app.components.reg

import com.garrorel.app.core.events.EventBus
import com.garrorel.app.models.data.RegistrationAdviser
import com.garrorel.app.models.data.RegistrationData

class RegEvents {
    class RequestAdviser(val ccOrPhone: String, code: Any?, val isFromDeeplink: Boolean = false) : EventBus.Event(code)
    class ReceivedAdviser(val adviser: RegistrationAdviser, code: Any?, val isFromDeeplink: Boolean = false) : EventBus.Event(code)
    class Register(val data: RegistrationData, code: Any?) : EventBus.Event(code)
    class Registered(val cc: String, code: Any?) : EventBus.Event(code)

    class SetAdviser(val adviser: RegistrationAdviser) : EventBus.Event()
    object OpenRegFormScreen : EventBus.Event()
    object DeeplinkProcessed : EventBus.Event()
    class CloseRegistration : EventBus.Event()
}
