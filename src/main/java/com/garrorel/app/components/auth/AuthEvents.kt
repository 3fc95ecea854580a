/*
 * Declares the auth flow's events as nested EventBus.Event subclasses, each holding the data its
 * handler reads; several pass an optional code to the Event constructor.
 */
package com.garrorel.app.components.auth

import com.garrorel.app.core.events.EventBus

class AuthEvents {

    class OpenRestorePassword : EventBus.Event()
    class SetRestoreCode(val restoreCode: String) : EventBus.Event()

    class Login(val cc: String, val password: String, code: Any? = null) : EventBus.Event(code)
    class Logout : EventBus.Event()
    class PolicyAccept(val version: String, code: Any? = null) : EventBus.Event(code)

    class ChangePasswordRequest(val cc: String, val email: String, code: Any?) : EventBus.Event(code)
    class ChangePassword(
        val cc: String,
        val restoreCode: String,
        val password: String,
        code: Any?
    ) : EventBus.Event(code)

    /**
     * The callback defaults to a no-op, so a dispatcher may leave it out.
     */
    class UpdateSession(
        val callback: () -> Unit = {}
    ) : EventBus.Event()
}
