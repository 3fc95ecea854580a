/*
 * Events exchanged between the code-password settings screen and its controller; only
 * ChangeCodePassword carries data, a prompt and the type to pass on.
 */
package com.garrorel.app.components.settings.codePasswordSettings

import com.garrorel.app.core.events.EventBus

class CodePasswordSettingsEvents {
    class ChangeCodePassword(val message: String, val codePasswordType: CodePasswordType): EventBus.Event()
    object SetCodePassword : EventBus.Event()
    object OpenCodePasswordSettingsScreen : EventBus.Event()
    object CodePasswordRestored : EventBus.Event()
    object UpdateCodePasswordStatus : EventBus.Event()
    object StopController : EventBus.Event()
}
