/*
 * Keeps the app's current region in memory, loads it from storage at construction, and answers
 * region events from the event bus. Check, request and get events read the held region; the save
 * event replaces it, writes it back to storage and broadcasts it. The region list comes from the
 * backend and is sent back together with the current region.
 */
package com.garrorel.app.components.regions

import com.garrorel.app.backend.BackendMobile
import com.garrorel.app.components.regions.contracts.Region
import com.garrorel.app.core.BackendComponent
import com.garrorel.app.core.events.EventBus
import com.garrorel.app.utils.AppStorage

class RegionComponent(private var backend: () -> BackendMobile,
                      private val storage: AppStorage) : BackendComponent() {

    companion object {
        private const val REGION_SUPPORT_PHONE = "REGION_SUPPORT_PHONE"
    }

    /**
     * Starts from the stored continent, country and locale ids and the stored support phone, and a
     * null phone from preferences becomes an empty string.
     */
    private var region: Region = Region(storage.continentId, storage.countryId, storage.localeId,
        storage.preferences.getString(REGION_SUPPORT_PHONE, "") ?: "")

    init {
        eventManager.listen(RegionEvents.CheckRegion::class.java)
        eventManager.listen(RegionEvents.RequestRegions::class.java)
        eventManager.listen(RegionEvents.SaveRegion::class.java)
        eventManager.listen(RegionEvents.RequestRegion::class.java)
        eventManager.listen(RegionEvents.GetRegion::class.java)
    }

    override fun handleEvents(event: EventBus.Event) {
        if (event is RegionEvents.CheckRegion) {
            // A region counts as set only when its continent is non-blank, so a saved region with
            // a blank continent still reports false.
            val isSet = !region.continent.isBlank()
            eventManager.dispatch(RegionEvents.CheckRegionResult(isSet))
        } else if (event is RegionEvents.RequestRegion) {
            // Listeners get a copy rather than the held instance.
            eventManager.dispatch(RegionEvents.RegionReceived(region.copy()))
        } else if (event is RegionEvents.RequestRegions) {
            // The request's code goes to the backend call and is echoed in RegionsReceived, so the
            // requester can match the reply to its request.
            exec(backend().regions, event.code, { res ->
                eventManager.dispatch(RegionEvents.RegionsReceived(res, region.copy(), event.code))
            })
        } else if (event is RegionEvents.SaveRegion) {
            // The in-memory region is replaced before storage is written, so later events in this
            // component already see the new value.
            region = event.region
            storage.continentId = event.region.continent
            storage.countryId = event.region.countryId
            storage.localeId = event.region.langId
            val editor = storage.preferences.edit()
            editor.putString(REGION_SUPPORT_PHONE, event.region.supportPhone)
            editor.apply()
            // Saving also broadcasts RegionReceived, so listeners learn of the change without
            // sending RequestRegion.
            eventManager.dispatch(RegionEvents.RegionReceived(region.copy()))
        } else if (event is RegionEvents.GetRegion) {
            // Unlike RegionReceived, the callback is called directly with the held instance, not a
            // copy.
            event.callback(region)
        }
    }
}
