/*
 * Event classes for the lead feature, all subclasses of EventBus.Event nested in LeadEvents, which
 * holds no state of its own. They come mostly in request and result pairs, such as RequestLeadList
 * and LeadListReceived or AddTag and TagAdded, covering leads, tags, a lead's interactions and the
 * list filter; requests carry the data to act on and results carry what came back.
 */
package com.garrorel.app.components.lead

import com.garrorel.app.core.events.EventBus
import com.garrorel.app.models.LeadFilter
import com.garrorel.app.models.data.Lead
import com.garrorel.app.models.data.LeadInteraction
import com.garrorel.app.models.data.Tag

class LeadEvents {

    class LeadListReceived(val leadList: List<Lead>) : EventBus.Event()

    class RequestLeadList : EventBus.Event()

    class RequestLead(val leadId: Int) : EventBus.Event()

    /**
     * Passes the lead's id to Event, as DeleteLead and LeadDeleted pass leadId, where most other
     * events pass a caller-given code or nothing.
     */
    class LeadReceived(val lead: Lead) : EventBus.Event(lead.id)

    /**
     * The code argument is not stored as a property here, only handed to the Event constructor;
     * the matching result event LeadAdded takes a code the same way.
     */
    class AddLead(val lead: Lead, code: Any?) : EventBus.Event(code)

    class AddLeadBatch(val leadList: List<Lead>, code: Any?) : EventBus.Event(code)

    class UpdateLead(val lead: Lead, code: Any?) : EventBus.Event(code)

    class DeleteLead(val leadId: Int) : EventBus.Event(leadId)

    class LeadAdded(code: Any?) : EventBus.Event(code)

    class LeadUpdated(code: Any?) : EventBus.Event(code)

    class LeadDeleted(leadId: Int) : EventBus.Event(leadId)

    /**
     * ignoreCache defaults to false when omitted.
     */
    class RequestTagList(val ignoreCache: Boolean = false) : EventBus.Event()

    class TagListReceived(val tagList: List<Tag>) : EventBus.Event()

    class AddTag(val tag: Tag, code: Any?) : EventBus.Event(code)

    class TagAdded(val tag: Tag, code: Any?) : EventBus.Event(code)

    class UpdateTag(val tag: Tag, code: Any?) : EventBus.Event(code)

    class TagUpdated(code: Any?) : EventBus.Event(code)

    class DeleteTag(val tag: Tag, code: Any?) : EventBus.Event(code)

    class TagDeleted(code: Any?) : EventBus.Event(code)

    class RequestInteractionList(val leadId:Int, code: Any?) : EventBus.Event(code)

    class InteractionListReceived(val interactionList: List<LeadInteraction>, code: Any?) : EventBus.Event(code)

    class AddInteraction(val leadId:Int, val interaction: LeadInteraction, code: Any?) : EventBus.Event(code)

    class UpdateInteraction(val leadId:Int, val interaction: LeadInteraction, code: Any?) : EventBus.Event(code)

    class DeleteInteraction(val leadId: Int, val interactionId: Int, code: Any?) : EventBus.Event(code)

    class InteractionAdded(val interaction: LeadInteraction, code: Any?) : EventBus.Event(code)

    class InteractionUpdated(code: Any?) : EventBus.Event(code)

    class InteractionDeleted(code: Any?) : EventBus.Event(code)

    class RequestFilter() : EventBus.Event()

    class FilterReceived(val filter: LeadFilter) : EventBus.Event()

    class ApplyFilter(val filter: LeadFilter) : EventBus.Event()

    class FilterApplied() : EventBus.Event()

    class OpenLeadInfo(val id: Int) : EventBus.Event()

    class OpenLeadListOptions() : EventBus.Event()


}
