/*
 * Shows at most one alert screen at a time in response to bus events. A ShowAlert stores its event
 * and opens a screen built from it. CloseAlert or a back press frees the slot, and
 * DisableShowAlert suppresses the next ShowAlert.
 */
package com.garrorel.app.components.alerts

import com.garrorel.app.core.BaseController
import com.garrorel.app.core.BaseScreen
import com.garrorel.app.core.CoreEvents
import com.garrorel.app.core.events.EventBus

class AlertController : BaseController() {

    private var isAlertOpen = false
    /**
     * When false, the next ShowAlert is dropped and this flag goes back to true, so one
     * DisableShowAlert skips exactly one alert.
     */
    private var needToSendAlert = true

    /**
     * Read by createScreen, so it is set before openScreen is called.
     */
    private var lastEvent: CoreEvents.ShowAlert? = null

    init {
        isStoppable = false
        eventManager.listen(CoreEvents.ShowAlert::class.java)
        eventManager.listen(CoreEvents.CloseAlert::class.java)
        eventManager.listen(CoreEvents.DisableShowAlert::class.java)
    }

    override fun run() {
        screenManager.openScreenDelegate = activity::openOnTop
    }

    override fun handleEvents(event: EventBus.Event) {
        if (event is CoreEvents.ShowAlert) {
            // A ShowAlert that arrives while an alert is already open is discarded, not queued.
            if (!isAlertOpen && needToSendAlert) {
                lastEvent = event
                openScreen(event.toString())
                isAlertOpen = true
            }

            if (!needToSendAlert) {
                needToSendAlert = true
            }
        } else if (event is CoreEvents.CloseAlert) {
            isAlertOpen = false

        } else if (event is CoreEvents.DisableShowAlert) {

            needToSendAlert = false
        }
    }

    override fun createScreen(screenTag: String): BaseScreen {
        return AlertScreen().apply {
            // With no stored event, each field keeps the AlertScreen default, which is an empty
            // string.
            title = lastEvent?.title ?: title
            message = lastEvent?.text ?: message
            positiveButton = lastEvent?.positiveButton ?: positiveButton
            negativeButton = lastEvent?.negativeButton ?: negativeButton
            action = lastEvent?.action
            negativeAction = lastEvent?.negativeAction
            setClosable(lastEvent?.isClosable ?: isClosable)
        }
    }

    override fun onBackPressed(): Boolean {
        if (isAlertOpen) {
            isAlertOpen = false
        }

        return super.onBackPressed()
    }

}
