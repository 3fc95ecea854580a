/*
 * Groups the profile flow's events as nested EventBus.Event classes. Each carries the data for its
 * step, such as a profile request by cc, calcId and forecast flag, or the StructureProfile
 * received back. TabChanged, ProfileReceived, UpdateProfile and ProfileUpdated pass a value to the
 * Event constructor; the others use its no-argument form.
 */
package com.garrorel.app.components.structure.profile

import com.garrorel.app.components.structure.items.ForecastStructureEntryItem
import com.garrorel.app.core.ScreenController
import com.garrorel.app.core.events.EventBus
import com.garrorel.app.models.data.StructureProfile
import com.garrorel.app.models.data.structure.ForecastStructureEntry
import com.garrorel.app.models.data.structure.StructureEntry

class ProfileEvents {
    class OpenProfile(val cc: String, val calcId: Int, val item: ForecastStructureEntryItem? = null) : EventBus.Event()
    class CloseProfile: EventBus.Event()
    class TabChanged(val tab: Int, parent: ScreenController): EventBus.Event(parent)
    class OpenProfileAfterMarkup(val profile: StructureProfile): EventBus.Event()
    class StopProfileController(val cc: String):  EventBus.Event()
    class RequestProfile(val cc: String, val calcId: Int, val isForecast: Boolean):  EventBus.Event()
    /**
     * The value given to Event comes from structureProfile.cc, not from the sender.
     */
    class ProfileReceived(val structureProfile: StructureProfile): EventBus.Event(structureProfile.cc)
    class ApplySearchProfileEntry(val entry: StructureEntry): EventBus.Event()
    class ApplySearchProfileForecastEntry(val entry: ForecastStructureEntry): EventBus.Event()
    /**
     * code is not kept as a property; it only reaches the Event constructor.
     */
    class UpdateProfile(val profile: StructureProfile, code: Any?): EventBus.Event( code)
    class ProfileUpdated(code: Any?): EventBus.Event(code)
}
