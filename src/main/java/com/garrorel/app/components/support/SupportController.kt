/*
 * Hosts the support screen and starts the message or call flow as child controllers. run opens the
 * screen by its class name and only then subscribes to the two open events. handleEvents turns
 * each event into a controller tag, and createController builds a new controller for that tag.
 */
package com.garrorel.app.components.support

import com.garrorel.app.core.BaseController
import com.garrorel.app.core.BaseScreen
import com.garrorel.app.core.events.EventBus

class SupportController : BaseController() {

    private val screen: SupportScreen by lazy { SupportScreen(storage) }

    override fun run() {
        screen.javaClass.name.apply {
            openScreen(this)
        }
        eventManager.listen(SupportEvents.OpenSupportMessage::class.java)
        eventManager.listen(SupportEvents.OpenSupportCall::class.java)
    }

    /**
     * Returns the one lazily built screen whatever tag is asked for.
     */
    override fun createScreen(screenTag: String): BaseScreen {
        return screen
    }

    override fun handleEvents(event: EventBus.Event) {
        when(event) {
            is SupportEvents.OpenSupportMessage -> {
                controllerManager.startController("CONTROLLER_SUPPORT_MESSAGE")
            }
            is SupportEvents.OpenSupportCall -> controllerManager.startController("CONTROLLER_SUPPORT_CALL")


        }
    }

    override fun createController(tag: String, data: Map<String, Any>): BaseController {
        return when (tag) {
            "CONTROLLER_SUPPORT_MESSAGE" -> SupportMessageController()
            "CONTROLLER_SUPPORT_CALL" -> SupportCallController()
            else -> super.createController(tag, data)
        }
    }

}
