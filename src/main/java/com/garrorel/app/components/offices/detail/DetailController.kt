/*
 * Turns office detail open and close events into child controllers whose tag is the office number.
 * run registers both event types with eventManager, and handleEvents answers them. Opening passes
 * the office, the sales types and the distance limit to startController as a data map, which
 * createController unpacks into a DetailPageController. Closing stops the controller with the same
 * tag.
 */
package com.garrorel.app.components.offices.detail

import com.garrorel.app.core.BaseController
import com.garrorel.app.core.events.EventBus
import com.garrorel.app.models.data.Offices
import com.garrorel.app.models.data.SalesOffice

class DetailController(private val offices: Offices): BaseController() {

    override fun run() {
        //Opening an office detail page
        eventManager.listen(DetailEvents.OpenDetail::class.java)

        //Closing an office detail page
        eventManager.listen(DetailEvents.CloseDetail::class.java)
    }

    override fun handleEvents(event: EventBus.Event) {
        when (event) {
            is  DetailEvents.OpenDetail -> {
                // The office must be in offices.OFFICES, found with ==, or the !! throws.
                val office = offices.OFFICES.find { it == event.office }!!

                this@DetailController.controllerManager.startController(
                    tag = office.NUMBER.toString(),
                    data = mapOf(
                        "office" to office,
                        "type_sales" to offices.TYPE_SALES,
                        "distance_limit" to offices.DISTANCE_LIMIT
                    )
                )
            }
            is DetailEvents.CloseDetail -> {
                val office = offices.OFFICES.find { it == event.office }!!

                this@DetailController.controllerManager.stopController(office.NUMBER.toString())
            }
        }
    }

    /**
     * The keys and casts here must match the map built for OpenDetail. A missing key or a value of
     * another type throws.
     */
    override fun createController(tag: String, data: Map<String, Any>): BaseController {
        val office = data["office"] as SalesOffice
        @Suppress("UNCHECKED_CAST")
        val typeSales = data["type_sales"] as Map<Int, String>
        val distanceLimit = data["distance_limit"] as Int

        return DetailPageController(office, typeSales, distanceLimit)
    }
}
