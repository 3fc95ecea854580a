/*
 * Request and reply events for checking the current password before a change.
 */
package com.garrorel.app.components.settings.password

import com.garrorel.app.core.events.EventBus.Event

internal class PasswordEvents {

    class CheckOldPassword(val password: String) : Event()
    class OldPasswordChecked(val isPasswordCorrect: Boolean?) : Event()
}
