/*
 * Answers office requests on the event bus. On RequestOffices it runs the backend offices call
 * through exec with the request's code, keeps the result and broadcasts it as OfficesReceived.
 */
package com.garrorel.app.components.offices

import com.garrorel.app.backend.BackendOffices
import com.garrorel.app.core.BackendComponent
import com.garrorel.app.core.events.EventBus
import com.garrorel.app.models.data.Offices

class SalesOfficesComponent(var backend: BackendOffices) : BackendComponent() {

    /**
     * Starts empty and is replaced, not merged, by each response.
     */
    private var offices = Offices()

    init {
        eventManager.listen(SalesOfficesEvents.RequestOffices::class.java)
    }

    override fun handleEvents(event: EventBus.Event) {
        when (event) {
            is SalesOfficesEvents.RequestOffices -> {
                exec(backend.offices, event.code, { offices2: Offices ->
                    offices = offices2
                    eventManager.dispatch(SalesOfficesEvents.OfficesReceived(offices2))
                })
            }
        }
    }

}
