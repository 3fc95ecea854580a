/*
 * Opens the lead info screen when an OpenLeadInfo event arrives and remembers that event's lead
 * id. It then builds either a LeadEditScreen seeded from the active info screen's lead or a
 * LeadInfoScreen for the remembered id.
 */
package com.garrorel.app.components.lead.info

import com.garrorel.app.components.lead.LeadEditScreen
import com.garrorel.app.components.lead.LeadEvents
import com.garrorel.app.core.BaseController
import com.garrorel.app.core.BaseScreen
import com.garrorel.app.core.events.EventBus

class LeadInfoController : BaseController() {

	private var lastOpenedLeadId = 0

	init {
		eventManager.listen(LeadEvents.OpenLeadInfo::class.java)
	}

	override fun handleEvents(event: EventBus.Event) {
		when (event) {
			is LeadEvents.OpenLeadInfo -> {
				// Stored before openScreen, since the fallback branch of createScreen reads it.
				lastOpenedLeadId = event.id
				openScreen(event.hashCode().toString())
			}
			else -> super.handleEvents(event)
		}
	}

	override fun createScreen(screenTag: String): BaseScreen =
		when (screenTag) {
			"LEAD_EDIT_SCREEN" -> LeadEditScreen().apply {
				lead = (screenManager.getActiveScreen() as LeadInfoScreen).lead
			}
			else -> LeadInfoScreen.instance(lastOpenedLeadId)
		}
}
