/*
 * Connects the event bus to BackendLead for leads, tags and interactions. Each event type
 * registered in init gets a branch in handleEvents that starts a backend call through exec,
 * passing the access token from AppStorage and the event's code, and the result is announced by
 * dispatching a matching response event. After a change, follow-up request events are dispatched
 * so the affected data is fetched again. Two pieces of state are shared across events: a tag list
 * cache, emptied on refresh, on unauthorized and after each successful tag change, and the current
 * filter, which every lead list query reads.
 */
package com.garrorel.app.components.lead

import com.garrorel.app.backend.BackendLead
import com.garrorel.app.core.BackendComponent
import com.garrorel.app.core.CoreEvents
import com.garrorel.app.core.events.EventBus
import com.garrorel.app.models.LeadFilter
import com.garrorel.app.models.data.Tag
import com.garrorel.app.utils.AppStorage

class LeadComponent(private val backend: BackendLead, private val storage: AppStorage): BackendComponent() {
    /**
     * Holds the last fetched tag list, and an empty list counts as not loaded. If the server
     * returns no tags, each RequestTagList therefore goes back to the backend.
     */
    private val tagListCached = ArrayList<Tag>()
    /**
     * Shared by RequestLeadList, RequestFilter and ApplyFilter. Its content, tag ids and date
     * range make up every lead list query.
     */
    private val filterModel = LeadFilter()
    init {
        // Each event class registered here has its own branch in handleEvents.
        eventManager.listen(CoreEvents.Unauthorized::class.java)
        eventManager.listen(CoreEvents.RefreshData::class.java)
        eventManager.listen(LeadEvents.RequestLeadList::class.java)
        eventManager.listen(LeadEvents.RequestLead::class.java)
        eventManager.listen(LeadEvents.AddLead::class.java)
        eventManager.listen(LeadEvents.AddLeadBatch::class.java)
        eventManager.listen(LeadEvents.UpdateLead::class.java)
        eventManager.listen(LeadEvents.DeleteLead::class.java)
        eventManager.listen(LeadEvents.RequestTagList::class.java)
        eventManager.listen(LeadEvents.AddTag::class.java)
        eventManager.listen(LeadEvents.UpdateTag::class.java)
        eventManager.listen(LeadEvents.DeleteTag::class.java)
        eventManager.listen(LeadEvents.RequestInteractionList::class.java)
        eventManager.listen(LeadEvents.AddInteraction::class.java)
        eventManager.listen(LeadEvents.UpdateInteraction::class.java)
        eventManager.listen(LeadEvents.DeleteInteraction::class.java)
        eventManager.listen(LeadEvents.RequestFilter::class.java)
        eventManager.listen(LeadEvents.ApplyFilter::class.java)
    }

    override fun handleEvents(e: EventBus.Event) {
        // Dropping the cached tags makes the next RequestTagList reload them, so tags fetched
        // before a refresh or under a rejected token are not served again.
        if(e is CoreEvents.RefreshData || e is CoreEvents.Unauthorized) {
            tagListCached.clear()
        } else if(e is LeadEvents.RequestLeadList) {
            // The query uses the filter as it stands at this moment, and the filter's tags are
            // sent by id only.
            exec(
                backend.getList(storage.accessToken,
                    filterModel.content, filterModel.tagList.map{it.id}, filterModel.dateFrom, filterModel.dateTo),
                e.code,
                {
                    eventManager.dispatch(LeadEvents.LeadListReceived(it))
                }
            )
        } else if (e is LeadEvents.AddLead) {
            exec(
                backend.add(storage.accessToken, listOf(e.lead)),
                e.code,
                {
                    // Only the request code is reported, not the created lead. The list is then
                    // requested again so that it shows the new entry.
                    eventManager.dispatch(LeadEvents.LeadAdded(e.code))
                    eventManager.dispatch(LeadEvents.RequestLeadList())
                }
            )
        } else if (e is LeadEvents.AddLeadBatch) {
            exec(
                backend.add(storage.accessToken, e.leadList),
                e.code,
                {
                    // Follows the same steps as AddLead: one LeadAdded for the whole batch, then
                    // one list reload.
                    eventManager.dispatch(LeadEvents.LeadAdded(e.code))
                    eventManager.dispatch(LeadEvents.RequestLeadList())
                }
            )
        } else if (e is LeadEvents.UpdateLead) {
            // Only lead.changes is sent, keyed by lead.id.
            exec(
                backend.patch(storage.accessToken, e.lead.id, e.lead.changes),
                e.code,
                {
                    eventManager.dispatch(LeadEvents.LeadUpdated(e.code))
                    // Both the single lead and the filtered list are fetched again, so each one
                    // reflects the server state after the patch.
                    eventManager.dispatch(LeadEvents.RequestLead(e.lead.id))
                    eventManager.dispatch(LeadEvents.RequestLeadList())
                },
                {
                    // On failure the same notifications are sent so the views reload
                    eventManager.dispatch(LeadEvents.LeadUpdated(e.code))
                    eventManager.dispatch(LeadEvents.RequestLead(e.lead.id))
                    eventManager.dispatch(LeadEvents.RequestLeadList())
                }
            )
        } else if (e is LeadEvents.DeleteLead) {
            exec(
                backend.delete(storage.accessToken, e.leadId),
                e.code,
                {
                    // LeadDeleted carries the lead id rather than the request code, unlike the
                    // other completion events.
                    eventManager.dispatch(LeadEvents.LeadDeleted(e.leadId))
                    eventManager.dispatch(LeadEvents.RequestLeadList())
                },
                {
                    // On failure the same notifications are sent so the views reload
                    eventManager.dispatch(LeadEvents.LeadDeleted(e.leadId))
                    eventManager.dispatch(LeadEvents.RequestLeadList())
                }
            )
        } else if(e is LeadEvents.RequestLead) {
            exec(
                backend.get(storage.accessToken, e.leadId),
                e.code,
                {
                    eventManager.dispatch(LeadEvents.LeadReceived(it))
                }
            )
        } else if (e is LeadEvents.RequestTagList) {
            // Fetches when the caller forces it or when nothing is cached. For example, after
            // AddTag clears the cache, a plain RequestTagList finds the cache empty and goes to
            // the backend.
            if(e.ignoreCache || tagListCached.isEmpty()) {
                exec(
                    backend.getTagList(storage.accessToken),
                    e.code,
                    {
                        // The contents are replaced rather than the list itself, so the same
                        // ArrayList instance stays in use. Because that object is what
                        // TagListReceived carries, a receiver that keeps it will see later clears
                        // and refills.
                        tagListCached.clear()
                        tagListCached.addAll(it)
                        eventManager.dispatch(LeadEvents.TagListReceived(tagListCached))
                    }
                )
            } else {
                // Served from the cache with no backend call and no code attached.
                eventManager.dispatch(LeadEvents.TagListReceived(tagListCached))
            }
        } else if (e is LeadEvents.AddTag) {
            exec(
                backend.addTag(storage.accessToken, e.tag.name),
                e.code,
                {
                    // Clearing first makes the isEmpty check in the following RequestTagList true,
                    // so the list with the new tag is fetched. TagAdded carries the backend
                    // result.
                    tagListCached.clear()
                    eventManager.dispatch(LeadEvents.RequestTagList())
                    eventManager.dispatch(LeadEvents.TagAdded(it, e.code))
                }
            )
        } else if (e is LeadEvents.UpdateTag) {
            exec(
                backend.updateTag(storage.accessToken, e.tag.id, e.tag.name),
                e.code,
                {
                    // Resets the cache the same way as AddTag, so the renamed tag is fetched
                    // again.
                    tagListCached.clear()
                    eventManager.dispatch(LeadEvents.RequestTagList())
                    eventManager.dispatch(LeadEvents.TagUpdated(e.code))

                }
            )
        } else if (e is LeadEvents.DeleteTag) {
            exec(
                backend.deleteTag(storage.accessToken, e.tag.id),
                e.code,
                {
                    // Resets the cache the same way, so the deleted tag drops out of the next
                    // list.
                    tagListCached.clear()
                    eventManager.dispatch(LeadEvents.RequestTagList())
                    eventManager.dispatch(LeadEvents.TagDeleted(e.code))
                }
            )
        } else if(e is LeadEvents.RequestInteractionList) {
            exec(
                backend.getInteractionList(storage.accessToken, e.leadId),
                e.code,
                {
                    // The request code travels with the list so that the requester can match the
                    // response to its request.
                    eventManager.dispatch(LeadEvents.InteractionListReceived(it, e.code))
                }
            )
        } else if (e is LeadEvents.AddInteraction) {
            exec(
                backend.addInteraction(storage.accessToken, e.leadId, e.interaction),
                e.code,
                {
                    // The reload reuses the mutation's code, so the InteractionListReceived that
                    // follows carries the same code as the add.
                    eventManager.dispatch(LeadEvents.RequestInteractionList(e.leadId, e.code))
                    eventManager.dispatch(LeadEvents.InteractionAdded(it, e.code))
                }
            )
        } else if (e is LeadEvents.UpdateInteraction) {
            exec(
                backend.updateInteraction(storage.accessToken, e.leadId, e.interaction.id, e.interaction),
                e.code,
                {
                    // Reloads the list by lead id, the same way as AddInteraction.
                    eventManager.dispatch(LeadEvents.RequestInteractionList(e.leadId, e.code))
                    eventManager.dispatch(LeadEvents.InteractionUpdated(e.code))

                }
            )
        } else if (e is LeadEvents.DeleteInteraction) {
            exec(
                backend.deleteInteraction(storage.accessToken, e.leadId, e.interactionId),
                e.code,
                {
                    eventManager.dispatch(LeadEvents.RequestInteractionList(e.leadId, e.code))
                    eventManager.dispatch(LeadEvents.InteractionDeleted(e.code))
                }
            )
        } else if (e is LeadEvents.RequestFilter) {
            // Sends the filter object itself; no copy is taken here.
            eventManager.dispatch(LeadEvents.FilterReceived(filterModel))
        } else if (e is LeadEvents.ApplyFilter) {
            // The incoming filter is passed to filterModel.copy before the query, and the query
            // then reads filterModel's fields.
            filterModel.copy(e.filter)
            exec(
                backend.getList(storage.accessToken,
                    filterModel.content, filterModel.tagList.map{ it.id }, filterModel.dateFrom, filterModel.dateTo),
                e.code,
                {
                    // FilterApplied comes after LeadListReceived and is sent only once the
                    // filtered list has been returned.
                    eventManager.dispatch(LeadEvents.LeadListReceived(it))
                    eventManager.dispatch(LeadEvents.FilterApplied())
                }
            )
        }
    }

}
