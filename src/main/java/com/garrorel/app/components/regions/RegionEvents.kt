/*
 * Defines the region bus events as requests paired with their replies. The code passed to the
 * EventBus.Event constructor lets a reply carry the code of its request.
 */
package com.garrorel.app.components.regions

import com.garrorel.app.components.regions.contracts.Region
import com.garrorel.app.core.events.EventBus
import com.garrorel.app.models.data.City
import java.util.SortedMap

class RegionEvents {
    class CheckRegion : EventBus.Event()

    class CheckRegionResult(val isSet: Boolean) : EventBus.Event()

    class RequestRegions(code: Any?) : EventBus.Event(code)

    /**
     * Holds the sorted region map, where each value maps strings to cities, plus the region that
     * was current when the reply was built.
     */
    class RegionsReceived(val regions: SortedMap<String, Map<String, City>>, val selectedRegion: Region, code: Any?) : EventBus.Event(code)

    class RequestRegion : EventBus.Event()

    class OpenRegionScreen : EventBus.Event()

    class RegionReceived(val region: Region) : EventBus.Event()

    class SaveRegion(val region: Region) : EventBus.Event()

    /**
     * The receiver calls this callback directly instead of dispatching a reply event.
     */
    class GetRegion(val callback: (Region) -> Unit) : EventBus.Event()
}
