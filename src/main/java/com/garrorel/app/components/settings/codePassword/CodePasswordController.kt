/*
 * Opens the code-password screen for one purpose and stops itself on request. run registers for
 * StopController, hands the optional message and the CodePasswordType to the screen, then opens
 * it; the screen sends StopController after a correct code is handled.
 */
package com.garrorel.app.components.settings.codePassword

import com.garrorel.app.components.settings.codePasswordSettings.CodePasswordType
import com.garrorel.app.core.BaseController
import com.garrorel.app.core.BaseScreen
import com.garrorel.app.core.events.EventBus

class CodePasswordController(
    val message: String? = null,
    val type: CodePasswordType
) : BaseController() {

    override fun createScreen(screenTag: String): BaseScreen {
        return screen
    }

    /**
     * Built once on first use, so createScreen and run share one instance.
     */
    private val screen: CodePasswordScreen by lazy {
        CodePasswordScreen(storage)
    }

    override fun run() {
        eventManager.listen(CodePasswordEvents.StopController::class.java)
        screen.messageText = message
        screen.codePasswordType = type
        openScreen(screen::class.java.name)
    }

    override fun handleEvents(event: EventBus.Event) {
        when (event) {
            is CodePasswordEvents.StopController -> stop()
        }
    }
}
