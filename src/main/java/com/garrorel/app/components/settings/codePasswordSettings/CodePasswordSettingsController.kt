/*
 * Decides whether to show the code-password settings screen or go straight to the child controller
 * tagged CONTROLLER_CODE_PASSWORD, depending on whether storage already holds a code. Events from
 * the screen (set, change, stop) restart that child. createController builds the child from the
 * message and type fields, so handlers assign those fields before each restart. One lazily built
 * screen is reused for every open.
 */
package com.garrorel.app.components.settings.codePasswordSettings

import com.garrorel.app.components.settings.codePassword.CodePasswordController
import com.garrorel.app.core.BaseController
import com.garrorel.app.core.BaseScreen
import com.garrorel.app.core.events.EventBus

class CodePasswordSettingsController(var type: CodePasswordType, private val showCodePassword: Boolean = false) : BaseController() {

    /**
     * Prompt passed to the child controller: null on the initial and set paths, the event's text
     * on the change path.
     */
    private var message: String? = null

    override fun run() {
        eventManager.listen(CodePasswordSettingsEvents.OpenCodePasswordSettingsScreen::class.java)
        eventManager.listen(CodePasswordSettingsEvents.SetCodePassword::class.java)
        eventManager.listen(CodePasswordSettingsEvents.ChangeCodePassword::class.java)
        eventManager.listen(CodePasswordSettingsEvents.StopController::class.java)

        // A stored code sends the user to code entry before settings, so the screen is not opened
        // here; an empty string means no code is set.
        if(storage.codePassword.isNotEmpty()){
            message = null
            // An already active child is stopped first so the start yields an instance built by
            // createController with the current message and type.
            if (controllerManager.activeControllerTag == "CONTROLLER_CODE_PASSWORD"){
                controllerManager.stopController("CONTROLLER_CODE_PASSWORD")
            }
            controllerManager.startController("CONTROLLER_CODE_PASSWORD")
        } else {
            // These fields must be set before openScreen, because the screen reads them in
            // setupScreen when its view is created.
            screen.codePasswordType = type
            screen.showCode = showCodePassword
            openScreen(screen::class.java.name)
        }
    }

    override fun handleEvents(event: EventBus.Event) {
        if (event is CodePasswordSettingsEvents.OpenCodePasswordSettingsScreen) {
            screen.codePasswordType = type
            screen.showCode = showCodePassword
            openScreen(screen::class.java.name)
        } else if (event is CodePasswordSettingsEvents.StopController) {
            stop()
        } else if (event is CodePasswordSettingsEvents.ChangeCodePassword){
            // Both fields are assigned before the restart because createController reads them when
            // building the child.
            type = event.codePasswordType
            message = event.message
            if (controllerManager.activeControllerTag == "CONTROLLER_CODE_PASSWORD"){
                controllerManager.stopController("CONTROLLER_CODE_PASSWORD")
            }
            controllerManager.startController("CONTROLLER_CODE_PASSWORD")
        } else if (event is CodePasswordSettingsEvents.SetCodePassword) {
            // Clears any prompt left by an earlier change, so the child starts without a message.
            message = null

            if (controllerManager.activeControllerTag == "CONTROLLER_CODE_PASSWORD"){
                controllerManager.stopController("CONTROLLER_CODE_PASSWORD")
            }
            controllerManager.startController("CONTROLLER_CODE_PASSWORD")
        }
    }

    override fun createController(tag: String, data: Map<String, Any>): BaseController {
        if (tag == "CONTROLLER_CODE_PASSWORD") {
            return CodePasswordController(message, type)
        }
        // Any other tag falls back to the base controller's factory.
        return super.createController(tag, data)
    }

    override fun createScreen(screenTag: String): BaseScreen {
        return screen
    }

    /**
     * Built once on first use. run, handleEvents and createScreen all share this instance, so the
     * fields set on it are what the opened screen shows.
     */
    private val screen: CodePasswordSettingsScreen by lazy { CodePasswordSettingsScreen(storage) }

}
