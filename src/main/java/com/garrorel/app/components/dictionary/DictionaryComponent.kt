/*
 * Answers two lookups over the event bus: minimum stats per rank and maximum candidate days. A
 * request is answered from a cached value when there is one; otherwise an asynchronous backend
 * call is made with the stored access token. Either way, the result goes out as a Received event.
 * RefreshData empties the in-memory caches so the next request goes back to the backend.
 */
package com.garrorel.app.components.dictionary

import com.garrorel.app.backend.BackendStatic
import com.garrorel.app.core.BackendComponent
import com.garrorel.app.core.CoreEvents
import com.garrorel.app.core.events.EventBus
import com.garrorel.app.models.data.StructureMinStats
import com.garrorel.app.utils.AppStorage

class DictionaryComponent(
    private val backend: BackendStatic,
    private val storage: AppStorage
) : BackendComponent() {

    /**
     * Filled only from a backend response, and empty means not loaded, so an empty response brings
     * a new backend call on the next request.
     */
    private val minStats: MutableList<StructureMinStats> = mutableListOf()
    /**
     * Seeded from preferences at construction, with -1 when nothing is stored.
     */
    private var maxDays: Int = storage.preferences.getInt(KEY_CANDIDATE_MAX_DAYS, -1)

    init {
        eventManager.listen(CoreEvents.RefreshData::class.java)

        eventManager.listen(DictionaryEvents.RequestMaxCandidateDays::class.java)
        eventManager.listen(DictionaryEvents.RequestMinStatsPerRank::class.java)
    }

    override fun handleEvents(event: EventBus.Event) {
        if(event is CoreEvents.RefreshData) {
            // Only the in-memory copies are reset; the stored preference entry stays as it is.
            minStats.clear()
            maxDays = -1
        }
        else if(event is DictionaryEvents.RequestMinStatsPerRank) {
            if(minStats.isEmpty()) {
                exec(backend.getMinimumIndexValues(storage.accessToken), null, { values: List<StructureMinStats> ->
                    minStats.addAll(values)
                    eventManager.dispatch(DictionaryEvents.MinStatsPerRankReceived(values))
                })
            } else {
                eventManager.dispatch(DictionaryEvents.MinStatsPerRankReceived(minStats))
            }
        }
        else if(event is DictionaryEvents.RequestMaxCandidateDays) {
            // Any value of zero or below counts as uncached. For example, a stored 30 is answered
            // at once, while -1 goes to the backend.
            if(maxDays > 0) {
                eventManager.dispatch(DictionaryEvents.MaxCandidateDaysReceived(maxDays))
            } else {
                exec(backend.getMaximumCandidateDays(storage.accessToken), null, { value: Int ->
                    // Cache the value in preferences before reporting it
                    val editor = storage.preferences.edit()
                    editor.putInt(KEY_CANDIDATE_MAX_DAYS, value)
                    editor.apply()
                    eventManager.dispatch(DictionaryEvents.MaxCandidateDaysReceived(value))
                })
            }
        }
    }

    companion object {
        const val KEY_CANDIDATE_MAX_DAYS = "static_candidate_max_days"
    }
}
