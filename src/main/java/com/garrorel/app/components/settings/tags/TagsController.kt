/*
 * Loads two tag lists, structure tags and lead tags, for a single tags screen. run subscribes to
 * refresh events and to both list replies, shows progress and requests both lists. Each reply
 * stores its list on the screen and dispatches StopLoader, so a refresh that starts one loader is
 * followed by two stops. The screen opens once the first structure list arrives.
 */
package com.garrorel.app.components.settings.tags

import com.garrorel.app.components.lead.LeadEvents
import com.garrorel.app.components.loader.LoaderEvents
import com.garrorel.app.components.structure.StructureEvents
import com.garrorel.app.core.BaseController
import com.garrorel.app.core.BaseScreen
import com.garrorel.app.core.CoreEvents
import com.garrorel.app.core.events.EventBus

class TagsController : BaseController() {

    private val screen by lazy { TagsScreen(storage) }

    override fun run() {
        eventManager.listen(CoreEvents.RefreshData::class.java)
        eventManager.listen(StructureEvents.TagListReceived::class.java)
        eventManager.listen(LeadEvents.TagListReceived::class.java)

        // The screen is opened once the first structure tag list has arrived
        eventManager.listenOnce(StructureEvents.TagListReceived::class.java) {
            openScreen(screen::class.java.name)
        }

        eventManager.dispatch(LoaderEvents.StartProgressBar())
        eventManager.dispatch(StructureEvents.RequestTagList(true))
        eventManager.dispatch(LeadEvents.RequestTagList(true))
    }

    override fun handleEvents(event: EventBus.Event) {
        when(event) {
            is CoreEvents.RefreshData -> {
                // A refresh shows the loader and asks for both lists again.
                eventManager.dispatch(LoaderEvents.StartLoader(this))
                eventManager.dispatch(StructureEvents.RequestTagList())
                eventManager.dispatch(LeadEvents.RequestTagList())
            }
            is StructureEvents.TagListReceived -> {
                // Each reply replaces the screen's list wholesale.
                screen.tagListStructure = event.list
                eventManager.dispatch(LoaderEvents.StopLoader(this))
            }
            is LeadEvents.TagListReceived -> {
                screen.tagListLead = event.tagList
                eventManager.dispatch(LoaderEvents.StopLoader(this))
            }
        }
    }

    override fun createScreen(screenTag: String): BaseScreen {
        return this.screen
    }
}
