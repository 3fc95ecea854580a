/*
 * Event types passed on the bus between the code-password screen, its controller and the backend
 * component: requests to fetch or change the code, their replies, and the signal that stops the
 * controller.
 */
package com.garrorel.app.components.settings.codePassword

import com.garrorel.app.components.settings.codePasswordSettings.CodePasswordType
import com.garrorel.app.core.events.EventBus

class CodePasswordEvents {
    class GetCodePassword(val codePasswordType: CodePasswordType, val showCode: Boolean) :
        EventBus.Event()

    class CodePasswordReceived(
        val pass: String,
        val codePasswordType: CodePasswordType,
        val showCode: Boolean
    ) : EventBus.Event()

    class ChangeCodePassword(val pass: String) : EventBus.Event()
    class CodePasswordChanged : EventBus.Event()
    object StopController : EventBus.Event()
}
