/*
 * Bridges code-password requests on the event bus to the backend and keeps the copy in AppStorage
 * in step. GetCodePassword fetches the code with the stored mobile access token, saves it and
 * answers with CodePasswordReceived. ChangeCodePassword sends the new code and, when the backend
 * accepts it, saves it and announces CodePasswordChanged, which the code-password screen waits
 * for. Both calls go through exec with the event's code and an onSuccess callback.
 */
package com.garrorel.app.components.settings.codePassword

import com.garrorel.app.backend.BackendCodePassword
import com.garrorel.app.core.BackendComponent
import com.garrorel.app.core.events.EventBus
import com.garrorel.app.utils.AppStorage

class CodePasswordComponent(
    var backendCodePassword: BackendCodePassword,
    private val storage: AppStorage
) : BackendComponent() {

    init {
        eventManager.listen(CodePasswordEvents.GetCodePassword::class.java)
        eventManager.listen(CodePasswordEvents.ChangeCodePassword::class.java)
    }

    override fun handleEvents(event: EventBus.Event) {
        when (event) {
            is CodePasswordEvents.GetCodePassword -> {
                // The type and showCode flag are copied from the request into the reply, so the
                // listener can tell which flow asked.
                exec(backendCodePassword.getCodePassword(storage.mobileAccessToken),event.code, onSuccess = {
                    storage.codePassword = it.PASS
                    eventManager.dispatch(
                        CodePasswordEvents.CodePasswordReceived(
                            it.PASS,
                            event.codePasswordType,
                            event.showCode
                        )
                    )
                })
            }
            is CodePasswordEvents.ChangeCodePassword -> {
                // Only a response with status true counts; otherwise nothing is stored locally and
                // no event is sent.
                exec(
                    backendCodePassword.changeCodePassword(
                        storage.mobileAccessToken,
                        event.pass
                    ),
                    event.code,
                    onSuccess = {
                        if (it.status) {
                            storage.codePassword = event.pass
                            eventManager.dispatch(CodePasswordEvents.CodePasswordChanged())
                        }
                    })
            }
        }
    }
}
