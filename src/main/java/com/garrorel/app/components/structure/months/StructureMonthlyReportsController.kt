/*
 * Opens the monthly-reports page by dispatching it to the main screen, then starts the structure
 * controller. On the first run ever, it also shows the forecast info screen and records in storage
 * that it has been shown. It maps the screen and controller tags it uses to concrete classes and
 * passes any other tag to BaseController.
 */
package com.garrorel.app.components.structure.months

import com.garrorel.app.components.main.MainEvents
import com.garrorel.app.components.structure.StructureForecastInfoScreen
import com.garrorel.app.components.structure.controllers.StructureController
import com.garrorel.app.core.BaseController
import com.garrorel.app.core.BaseScreen

class StructureMonthlyReportsController : BaseController() {

    private val page = StructureMonthlyReportsPage(storage)

    override fun run() {
        eventManager.dispatch(MainEvents.OpenPage(this, page))
        // The flag is set only after the screen is opened, so the info screen appears once per
        // stored state, not once per run.
        if(!storage.structureWasOpenedPreviously) {
            openScreen("MARKUP_INFO_SCREEN")
            storage.structureWasOpenedPreviously = true
        }
        // Runs on every call, after the page is opened.
        controllerManager.startController("CONTROLLER_STRUCTURE")
    }

    override fun createScreen(screenTag: String): BaseScreen = when(screenTag) {
        "MARKUP_INFO_SCREEN" -> StructureForecastInfoScreen()
        else -> super.createScreen(screenTag)
    }

    override fun createController(tag: String, data: Map<String, Any>): BaseController = when(tag) {
        "CONTROLLER_STRUCTURE" -> StructureController()
        else -> super.createController(tag, data)
    }
}
