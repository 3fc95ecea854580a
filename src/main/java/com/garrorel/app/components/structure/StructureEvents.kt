/*
 * Declares the structure feature's events as nested classes of StructureEvents, each a subclass of
 * EventBus.Event that only holds immutable constructor values and has no behaviour of its own. The
 * names come in request and result forms covering calculations, structure lists, forecast
 * profiles, tags, filters and search. Some events forward a `_code` argument to the base Event
 * constructor, while the rest use its no-argument form.
 */
package com.garrorel.app.components.structure

import com.garrorel.app.core.events.EventBus
import com.garrorel.app.models.StructureFilter
import com.garrorel.app.models.data.Calculation
import com.garrorel.app.models.data.ForecastMemberEntryUpdate
import com.garrorel.app.models.data.ForecastMemberResponse
import com.garrorel.app.models.data.Tag
import com.garrorel.app.models.data.structure.ForecastStructureEntry
import com.garrorel.app.models.data.structure.StructureEntry
import com.garrorel.app.models.enums.IndexType

class StructureEvents {

  /**
   * isMarkupAvailable defaults to true, so a caller that passes only calculation and isMarkupMode
   * gets true.
   */
  class OpenStructure(
    val calculation: Calculation,
    val isMarkupMode: Boolean,
    val isMarkupAvailable: Boolean = true,
  ) : EventBus.Event()

  class CloseStructure(val calculation: Calculation) : EventBus.Event()
  class RequestCalcList(_code: Any?) : EventBus.Event(_code)
  class CalcListReceived(val list: List<Calculation>) : EventBus.Event()
  /**
   * Holds cc, calcId and isForecastList together with the `_code` forwarded to the base event.
   */
  class RequestList(val cc: String, val calcId: Int, val isForecastList: Boolean, _code: Any?) : EventBus.Event(_code)
  class ListReceived(val list: List<StructureEntry>, _code: Any?) : EventBus.Event(_code)
  class ForecastListReceived(val list: List<ForecastStructureEntry>, _code: Any?) : EventBus.Event(_code)
  class RequestForecastUserProfile(val calcId: Int) : EventBus.Event()
  class ForecastUserProfileReceived(val profile: ForecastStructureEntry) : EventBus.Event()
  /**
   * ignoreCache defaults to false, so a bare RequestTagList() sends false.
   */
  class RequestTagList(val ignoreCache: Boolean = false) : EventBus.Event()
  class TagListReceived(val list: List<Tag>) : EventBus.Event()
  class AddTag(val tag: Tag, _code: Any?) : EventBus.Event(_code)
  class TagAdded(val tag: Tag, _code: Any?) : EventBus.Event(_code)
  class UpdateTag(val tag: Tag, _code: Any?) : EventBus.Event(_code)
  class TagUpdated(_code: Any?) : EventBus.Event(_code)
  class DeleteTag(val tag: Tag, _code: Any?) : EventBus.Event(_code)
  class TagDeleted(_code: Any?) : EventBus.Event(_code)
  /**
   * Both flags default to true, so ApplyFilter(filter) sends isNeedToRequestList = true and
   * isForecast = true.
   */
  class ApplyFilter(val filter: StructureFilter, val isNeedToRequestList: Boolean = true, val isForecast: Boolean = true) : EventBus.Event()
  class FilterApplied(val structureFilter: StructureFilter) : EventBus.Event()
  /**
   * Takes no data and uses the base constructor without a `_code`.
   */
  class RequestFilter() : EventBus.Event()
  class FilterReceived(val structureFilter: StructureFilter) : EventBus.Event()
  class RequestSearchList(val query: String) : EventBus.Event()
  class ApplySearchList(val query: String, val list: List<StructureEntry>) : EventBus.Event()
  class RequestForecastSearchList(val query: String) : EventBus.Event()
  class ApplyForecastSearchList(val query: String, val list: List<ForecastStructureEntry>) : EventBus.Event()
  /**
   * Pairs calcId and cc with the member update to apply.
   */
  class UpdateForecastStructureMember(val calcId:Int,val cc: String, val memberEntryUpdate: ForecastMemberEntryUpdate): EventBus.Event()
  class UpdateForecastMembers(val list: List<ForecastMemberResponse>): EventBus.Event()
  /**
   * Holds the list of IndexType values reported as not available.
   */
  class StructureProfileIndexesIsNotAvailable(val list: List<IndexType>): EventBus.Event()
}
