/*
 * Drives the sales offices screen. run dispatches RequestOffices with the controller itself as the
 * code. Each OfficesReceived hands the list to the single lazily created screen, opens it and
 * starts the office detail controller. A RefreshData event repeats the request, so the same path
 * runs again.
 */
package com.garrorel.app.components.offices

import com.garrorel.app.components.offices.detail.DetailController
import com.garrorel.app.core.BaseController
import com.garrorel.app.core.BaseScreen
import com.garrorel.app.core.CoreEvents
import com.garrorel.app.core.events.EventBus

class SalesOfficesController(): BaseController() {
    /**
     * One screen instance is reused for every open, and createScreen returns it whatever tag is
     * asked for.
     */
    private val screen: SalesOfficesScreen by lazy { SalesOfficesScreen(storage) }

    init {
        eventManager.listen(SalesOfficesEvents.OfficesReceived::class.java)
        eventManager.listen(CoreEvents.RefreshData::class.java)
    }
    override fun run() {
        eventManager.dispatch(SalesOfficesEvents.RequestOffices(this))
    }

    override fun handleEvents(event: EventBus.Event) {
        when (event) {
            is SalesOfficesEvents.OfficesReceived -> {
                screen.offices = event.offices
                openScreen(screen.javaClass.name)
                // The detail controller is built by createController from the list just stored on
                // the screen, so the assignment above must come first.
                controllerManager.startController("CONTROLLER_OFFICE_DETAIL")
            }

            is CoreEvents.RefreshData -> {
                run()
            }
        }
    }

    override fun createScreen(screenTag: String): BaseScreen {
        return screen
    }

    override fun createController(tag: String, data: Map<String, Any>): BaseController {
        return when(tag) {
            "CONTROLLER_OFFICE_DETAIL" -> {
                // Receives the screen's current list, which the latest OfficesReceived set.
                DetailController(screen.offices)
            }
            else -> {
                super.createController(tag, data)
            }
        }
    }

}
