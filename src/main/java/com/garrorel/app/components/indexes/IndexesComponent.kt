/*
 * Keeps the indexes in memory and answers requests for them over the event bus. If the cached cc
 * value is non-empty, a request is answered from the cache. Otherwise the indexes are fetched with
 * the stored access token, and the result is stored and dispatched. Unauthorized and refresh
 * events reset the cache to empty, so the next request fetches again.
 */
package com.garrorel.app.components.indexes

import com.garrorel.app.backend.BackendIndexes
import com.garrorel.app.core.BackendComponent
import com.garrorel.app.core.CoreEvents
import com.garrorel.app.core.events.EventBus
import com.garrorel.app.models.data.Indexes
import com.garrorel.app.utils.AppStorage

class IndexesComponent(
    private val backend: BackendIndexes,
    private val storage: AppStorage
) : BackendComponent() {

    private var indexes: Indexes = Indexes.empty()

    init {
        eventManager.listen(CoreEvents.Unauthorized::class.java)
        eventManager.listen(IndexesEvents.RequestIndexes::class.java)
        eventManager.listen(CoreEvents.RefreshData::class.java)
    }

    override fun handleEvents(event: EventBus.Event) {
        if (event is IndexesEvents.RequestIndexes) {
            // Serve cached indexes when loaded, otherwise fetch them if logged in
            if (indexes.cc.isNotEmpty()) {
                eventManager.dispatch(IndexesEvents.IndexesReceived(indexes))
            } else {
                // With an empty access token no call is made, so the request gets no reply.
                if (storage.accessToken.isNotEmpty()) {
                    exec(backend.getIndexes(storage.accessToken), event.code, { res ->
                        indexes = res
                        eventManager.dispatch(IndexesEvents.IndexesReceived(res))
                    })
                }
            }
        } else if (event is CoreEvents.Unauthorized || event is CoreEvents.RefreshData) {
            indexes = Indexes.empty()
        }
    }
}
