/*
 * Opens the support call page and gives it the region's support phone. run asks for the region and
 * opens the page. A later RegionReceived event writes the phone into the same lazily built page,
 * which reads it only when the button is tapped.
 */
package com.garrorel.app.components.support

import com.garrorel.app.components.main.MainEvents
import com.garrorel.app.components.regions.RegionEvents
import com.garrorel.app.core.BaseController
import com.garrorel.app.core.events.EventBus

class SupportCallController : BaseController() {

    private val page: SupportCallPage by lazy { SupportCallPage() }

    init {
        eventManager.listen(RegionEvents.RegionReceived::class.java)
    }

    override fun run() {
        eventManager.dispatch(RegionEvents.RequestRegion())
        eventManager.dispatch(MainEvents.OpenPage(this, page))
    }

    override fun handleEvents(event: EventBus.Event) {

        when (event) {

            is RegionEvents.RegionReceived -> {
                page.phone = event.region.supportPhone
            }

        }

    }

}
