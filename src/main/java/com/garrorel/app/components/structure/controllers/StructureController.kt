/*
 * Opens and closes structure screens in response to events, running one child controller per
 * calculation keyed by the calculation's string form. Opening passes the calculation and two
 * markup flags through a map, which createController unpacks into a StructureScreenController.
 * Closing stops the controller under the same key, so both events must carry calculations whose
 * toString values match.
 */
package com.garrorel.app.components.structure.controllers

import com.garrorel.app.components.structure.StructureEvents
import com.garrorel.app.core.BaseController
import com.garrorel.app.core.events.EventBus
import com.garrorel.app.models.data.Calculation

class StructureController : BaseController() {

    override fun run() {
        eventManager.listen(StructureEvents.OpenStructure::class.java)
        eventManager.listen(StructureEvents.CloseStructure::class.java)
    }

    override fun createController(tag: String, data: Map<String, Any>): BaseController {
        // Each cast throws if its key is missing or holds another type, so these keys must match
        // the ones handleEvents puts in the map.
        val calc = data["calc"] as Calculation
        val markup = data["markup"] as Boolean
        val isMarkupAvailable = data["markupAvailable"] as Boolean
        return StructureScreenController(calc, markup, isMarkupAvailable)
    }

    override fun handleEvents(event: EventBus.Event) {
        when (event) {
            is StructureEvents.OpenStructure -> {
                controllerManager.startController(event.calculation.toString(), mapOf(
                    "calc" to event.calculation,
                    "markup" to event.isMarkupMode,
                    "markupAvailable" to event.isMarkupAvailable
                ))
            }
            is StructureEvents.CloseStructure -> {
                controllerManager.stopController(event.calculation.toString())
            }
        }
    }

}
