/*
 * Runs the lead section: run starts a child controller, which createController always supplies as
 * a LeadInfoController, then dispatches MainEvents.OpenPage with the lazily built lead list page.
 * The controller also listens for LeadListReceived and keeps the latest list, which createScreen
 * hands to the archive screen when it maps a screen tag to a screen.
 */
package com.garrorel.app.components.lead

import com.garrorel.app.components.lead.info.LeadInfoController
import com.garrorel.app.components.lead.list.LeadArchiveScreen
import com.garrorel.app.components.lead.list.LeadFilterScreen
import com.garrorel.app.components.lead.list.LeadImportScreen
import com.garrorel.app.components.lead.list.LeadListPage
import com.garrorel.app.components.main.MainEvents
import com.garrorel.app.core.BaseController
import com.garrorel.app.core.BaseScreen
import com.garrorel.app.core.events.EventBus
import com.garrorel.app.models.data.Lead

class LeadController : BaseController() {

    private val leadListPage by lazy {
        LeadListPage()
    }

    /**
     * One list instance for the controller's life, cleared and refilled on each LeadListReceived.
     */
    private val leadList = mutableListOf<Lead>()

    init {
        eventManager.listen(LeadEvents.LeadListReceived::class.java)
    }

    override fun createController(tag: String, data: Map<String, Any>): BaseController {
        return LeadInfoController()
    }

    override fun run() {
        controllerManager.startController("")
        eventManager.dispatch(MainEvents.OpenPage(this, leadListPage))
    }

    override fun createScreen(screenTag: String): BaseScreen {
        return when(screenTag){
            LEAD_IMPORT_SCREEN -> LeadImportScreen()
            LEAD_ARCHIVE_SCREEN -> LeadArchiveScreen().setLeadList(leadList)
            LEAD_FILTER_SCREEN -> LeadFilterScreen()
            LEAD_EDIT_SCREEN -> LeadEditScreen()
            else -> super.createScreen(screenTag)
        }
    }

    override fun handleEvents(event: EventBus.Event) {
        when(event){
            is LeadEvents.LeadListReceived -> {
                // Replaces rather than appends, so an event with an empty list leaves this list
                // empty.
                leadList.clear()
                leadList.addAll(event.leadList)
            }
        }
    }

}
