/*
 * Checks the user's current password on the backend. On CheckOldPassword it sends storage.cc and
 * the typed password through exec, then dispatches OldPasswordChecked with the response status.
 */
package com.garrorel.app.components.settings.password

import com.garrorel.app.backend.BackendInfo
import com.garrorel.app.core.BackendComponent
import com.garrorel.app.core.events.EventBus.Event
import com.garrorel.app.utils.AppStorage

internal class PasswordComponent(
    private val backend: BackendInfo,
    private val storage: AppStorage,
) : BackendComponent() {

    init {
        eventManager.listen(PasswordEvents.CheckOldPassword::class.java)
    }

    override fun handleEvents(event: Event) = when (event) {
        is PasswordEvents.CheckOldPassword -> {
            // event.code goes to exec with the call, and the callback passes response.status on
            // unchanged.
            exec(backend.checkPassword(storage.cc, event.password),
                event.code, { response ->
                eventManager.dispatch(PasswordEvents.OldPasswordChecked(isPasswordCorrect = response.status))
            })
        }
        else -> {
            // ignored
        }
    }
}
