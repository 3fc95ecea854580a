/*
 * Answers structure, profile, tag, filter, search and calculation events from the event bus by
 * calling the backend with the stored access token, caching what comes back and dispatching reply
 * events. Results are cached per calculation through getCache, which sorts them into a bucket per
 * positive calc id or a shared "default" bucket. Profiles are filled in by combineProfileAndEntry
 * from an applied search entry, the cached structure lists or a per-cc fallback. For names, rank
 * and calculation to be filled in, the lists or search entries and the calculation list need to be
 * loaded before a profile is first fetched. RefreshData clears the calc-bucketed, tag and
 * calculation caches, while Unauthorized resets all state.
 */
package com.garrorel.app.components.structure

import com.garrorel.app.backend.BackendStructure
import com.garrorel.app.components.structure.profile.ProfileEvents
import com.garrorel.app.core.BackendComponent
import com.garrorel.app.core.CoreEvents
import com.garrorel.app.core.events.EventBus
import com.garrorel.app.models.data.Calculation
import com.garrorel.app.models.data.StructureProfile
import com.garrorel.app.models.data.Tag
import com.garrorel.app.models.data.structure.ForecastStructureEntry
import com.garrorel.app.models.data.structure.StructureEntry
import com.garrorel.app.models.enums.MemberType
import com.garrorel.app.utils.AppStorage

class StructureComponent(
    private val backend: BackendStructure,
    private val storage: AppStorage
): BackendComponent() {
    /**
     * Outer key is the calc bucket name ("default" or the calc id as text) and inner key is a cc;
     * values are profiles already passed through combineProfileAndEntry.
     */
    private val profileCache = HashMap<String, HashMap<String, StructureProfile>>()
    /**
     * Same bucketing; the inner key is the cc whose group was requested, and the value is the
     * whole list the backend returned for that group.
     */
    private val structureCache = HashMap<String, HashMap<String, List<StructureEntry>>>()
    /**
     * Last plain entry found for each cc, across all calcs; used when the bucket scan finds
     * nothing, and cleared only on Unauthorized.
     */
    private val structureEntryCache = HashMap<String, StructureEntry>()
    private val forecastStructureCache = HashMap<String, HashMap<String, List<ForecastStructureEntry>>>()
    /**
     * Forecast counterpart of structureEntryCache, with the same fallback role and lifetime.
     */
    private val forecastStructureEntryCache = HashMap<String, ForecastStructureEntry>()
    private val tagList = arrayListOf<Tag>()
    /**
     * Filled once by RequestCalcList; combineProfileAndEntry picks each profile's calculation from
     * it.
     */
    private val calculationListCache = arrayListOf<Calculation>()

    private var cc = ""
    /**
     * Calc id of the most recent RequestList, and -1 until one arrives; ApplyFilter and both
     * search requests reuse it.
     */
    private var currentCalcId = -1

    /**
     * Each event type handled in handleEvents is registered here.
     */
    init {
        // listen core events
        eventManager.listen(CoreEvents.RefreshData::class.java)
        eventManager.listen(CoreEvents.Unauthorized::class.java)

        eventManager.listen(StructureEvents.RequestList::class.java)
        eventManager.listen(StructureEvents.RequestCalcList::class.java)
        eventManager.listen(ProfileEvents.RequestProfile::class.java)
        eventManager.listen(ProfileEvents.UpdateProfile::class.java)
        eventManager.listen(ProfileEvents.ApplySearchProfileEntry::class.java)
        eventManager.listen(ProfileEvents.ApplySearchProfileForecastEntry::class.java)
        eventManager.listen(StructureEvents.RequestForecastUserProfile::class.java)
        eventManager.listen(StructureEvents.RequestTagList::class.java)
        eventManager.listen(StructureEvents.AddTag::class.java)
        eventManager.listen(StructureEvents.UpdateTag::class.java)
        eventManager.listen(StructureEvents.DeleteTag::class.java)
        eventManager.listen(StructureEvents.RequestFilter::class.java)
        eventManager.listen(StructureEvents.ApplyFilter::class.java)
        eventManager.listen(StructureEvents.RequestSearchList::class.java)
        eventManager.listen(StructureEvents.RequestForecastSearchList::class.java)
        eventManager.listen(StructureEvents.UpdateForecastStructureMember::class.java)
    }

    /**
     * Entries applied by the profile search events; each one stays in effect until replaced or
     * until Unauthorized.
     */
    private var searchEntry: StructureEntry? = null
    private var forecastSearchEntry: ForecastStructureEntry? = null

    /**
     * Scans every group list in the bucket and returns the first entry with this cc. Through
     * getCache, this creates an empty bucket if none exists yet.
     */
    private fun getStructureEntryFromCache(cc: String, calcId: Int = 0): StructureEntry? {
        for (entries in getCache(structureCache, calcId).values) {
            for (entry in entries) {
                if (entry.cc == cc) {
                    return entry
                }
            }
        }
        return null
    }

    /**
     * Forecast twin of getStructureEntryFromCache, scanning forecastStructureCache in the same
     * way.
     */
    private fun getForecastEntryFromCache(cc: String, calcId: Int = 0): ForecastStructureEntry? {
        for (entries in getCache(forecastStructureCache, calcId).values) {
            for (entry in entries) {
                if (entry.cc == cc) {
                    return entry
                }
            }
        }
        return null
    }

    /**
     * Mutates and returns the same profile object. The entry is looked up first in the applied
     * search entry, then in the calc bucket, then in the per-cc fallback cache. With no entry at
     * all, the names become empty strings, the type CANDIDATE, the level 0 and both rank flags
     * false.
     */
    internal fun combineProfileAndEntry(profile: StructureProfile, calcId: Int, isForecast: Boolean): StructureProfile {
        if (isForecast) {
            // An applied search entry for the same cc takes precedence over the cache lookup, and
            // it stays in effect until the next ApplySearchProfileForecastEntry.
            var entry: ForecastStructureEntry? = forecastSearchEntry?.takeIf { it.cc == profile.cc }
            if (entry == null) {
                entry = getForecastEntryFromCache(profile.cc, calcId)
            }
            if (entry != null) {
                // Remembers the found entry so a later lookup for a calc whose bucket lacks this
                // cc still gets data.
                forecastStructureEntryCache[profile.cc] = entry
            } else {
                entry = forecastStructureEntryCache[profile.cc]
            }
            profile.nameFirst = entry?.nameFirst ?: ""
            profile.nameLast = entry?.nameLast ?: ""
            profile.type = entry?.type ?: MemberType.CANDIDATE
            // Forecast entries keep rank data under rank.currentRank, and the rank type is read
            // from there, while plain entries keep it directly on the entry.
            profile.rank = entry?.rank?.currentRank?.type
            profile.isRankNew = entry?.rank?.currentRank?.isNew ?: false
            profile.isRankOpen = entry?.rank?.currentRank?.isOpen ?: false
            profile.level = entry?.branchLevel ?: 0
        } else {
            // An applied search entry for the same cc takes precedence over the structure cache
            // lookup until the next ApplySearchProfileEntry replaces it.
            var entry: StructureEntry? = searchEntry?.takeIf { it.cc == profile.cc }
            if (entry == null) {
                entry = getStructureEntryFromCache(profile.cc, calcId)
            }
            if (entry != null) {
                // Same fallback bookkeeping as in the forecast branch.
                structureEntryCache[profile.cc] = entry
            } else {
                entry = structureEntryCache[profile.cc]
            }
            profile.nameFirst = entry?.nameFirst ?: ""
            profile.nameLast = entry?.nameLast ?: ""
            profile.type = entry?.type ?: MemberType.CANDIDATE
            profile.rank = entry?.rank
            profile.isRankNew = entry?.isRankNew ?: false
            profile.isRankOpen = entry?.isRankOpen ?: false
            profile.level = entry?.branchLevel ?: 0
        }
        profile.isForecast = isForecast
        // Chooses the calculation with a matching id, otherwise the last one in the list, and null
        // if the list is empty. For example, with ids 3, 5, 7 and calcId 0 the result is calc 7.
        var calc: Calculation? = null
        if (calculationListCache.isNotEmpty()) {
            calc = calculationListCache.firstOrNull { it.id == calcId }
            if (calc == null) {
                calc = calculationListCache.last()
            }
        }
        profile.calculation = calc
        return profile
    }

    // Per-calculation bucket; non-positive calc ids share the "default" bucket
    private fun <V> getCache(cache: HashMap<String, HashMap<String, V>>, calcId: Int): HashMap<String, V> =
        if (calcId > 0)
            /**
             * For example, calcId 12 uses bucket "12", while 0 and -1 both use "default". A
             * missing bucket is created and stored.
             */
            cache.getOrPut(calcId.toString()) { HashMap() }
        else
            cache.getOrPut("default") { HashMap() }

    override fun handleEvents(event: EventBus.Event) {
        when (event) {
            is CoreEvents.RefreshData -> {
                // Per-cc entry caches and search entries survive here, so profiles fetched later
                // can still fall back to them.
                profileCache.clear()
                structureCache.clear()
                forecastStructureCache.clear()
                tagList.clear()
                calculationListCache.clear()
            }
            is CoreEvents.Unauthorized -> {
                // Full reset, including search entries and the forecast refetch flag.
                profileCache.clear()
                structureCache.clear()
                structureEntryCache.clear()
                forecastStructureCache.clear()
                forecastStructureEntryCache.clear()
                searchEntry = null
                forecastSearchEntry = null
                memberHasForecasted = false
                tagList.clear()
                calculationListCache.clear()
            }
            is StructureEvents.RequestCalcList -> {
                // The calculation list is fetched only while the cache is empty; later requests
                // get a copy of the cached list.
                if (calculationListCache.isEmpty()) {
                    exec(backend.getCalculationList(storage.accessToken), event.code, { calcList ->
                        calculationListCache.clear()
                        calculationListCache.addAll(calcList)
                        eventManager.dispatch(StructureEvents.CalcListReceived(calcList))
                    })
                } else {
                    eventManager.dispatch(StructureEvents.CalcListReceived(calculationListCache.toList()))
                }
            }
            is StructureEvents.RequestList -> {
                // The cc and calc id are recorded before any fetch, so later filter and search
                // requests use this calc.
                cc = event.cc
                currentCalcId = event.calcId
                if (event.isForecastList) {
                    val calcCache = getCache(forecastStructureCache, event.calcId)
                    // A forecast list is refetched when it is not cached or when a member forecast
                    // was updated since the last fetch. event.cc must be numeric text, because
                    // toInt throws NumberFormatException otherwise.
                    if (calcCache[event.cc] == null || memberHasForecasted) {
                        exec(backend.getForecastGroupAtCalc(storage.accessToken, event.calcId, event.cc.toInt()), event.code, {
                            // calcCache was captured before the call, so the result lands in the
                            // bucket of the calc requested here even if currentCalcId changes
                            // meanwhile.
                            calcCache[event.cc] = it
                            if (memberHasForecasted) {
                                // Only the first forecast list request after an update bypasses
                                // the cache.
                                memberHasForecasted = false
                            }
                            eventManager.dispatch(StructureEvents.ForecastListReceived(it, event.code))
                        })
                    } else {
                        eventManager.dispatch(StructureEvents.ForecastListReceived(calcCache[event.cc]!!, event.code))
                    }
                } else {
                    val calcCache = getCache(structureCache, event.calcId)
                    // Plain lists are cached for good until a refresh, an Unauthorized event or an
                    // applied filter clears them.
                    if (calcCache[event.cc] == null) {
                        exec(backend.getPersonalGroupAtCalc(storage.accessToken, event.cc, event.calcId.toString()), event.code, {
                            calcCache[event.cc] = it
                            eventManager.dispatch(StructureEvents.ListReceived(it, event.code))
                        })
                    } else {
                        eventManager.dispatch(StructureEvents.ListReceived(calcCache[event.cc]!!, event.code))
                    }
                }
            }
            is ProfileEvents.ApplySearchProfileEntry -> {
                searchEntry = event.entry
            }
            is ProfileEvents.ApplySearchProfileForecastEntry -> {
                forecastSearchEntry = event.entry
            }
            is ProfileEvents.RequestProfile -> {
                // A cached profile is returned as is; a fetched one is combined and stored before
                // its avatar loads.
                val calcCache = getCache(profileCache, event.calcId)
                if (calcCache[event.cc] == null) {
                    exec(backend.getProfileAtCalc(storage.accessToken, event.cc, event.calcId.toString()), null, { profile ->
                        calcCache[event.cc] = combineProfileAndEntry(profile, event.calcId, event.isForecast)
                        getImage(profile.avatar) { image ->
                            profile.avatarBitmap = image
                            // ProfileReceived is sent only after getImage delivers the avatar, so
                            // the reply waits on the image load.
                            eventManager.dispatch(ProfileEvents.ProfileReceived(profile))
                        }
                    })
                } else {
                    eventManager.dispatch(ProfileEvents.ProfileReceived(calcCache[event.cc]!!))
                }
            }
            is ProfileEvents.UpdateProfile -> {
                // The update requires profile.calculation to be non-null, because calculation!!.id
                // is read here.
                exec(backend.updateMember(storage.accessToken, event.profile.cc, event.profile.calculation!!.id, event.profile.changes), event.code, {
                    // The cc is dropped from every calc bucket, so the RequestProfile dispatched
                    // below goes to the backend again.
                    profileCache.values.forEach { it.remove(event.profile.cc) }
                    eventManager.dispatch(ProfileEvents.ProfileUpdated(event.code))
                    eventManager.dispatch(ProfileEvents.RequestProfile(event.profile.cc, event.profile.calculation?.id ?: 0, event.profile.isForecast))
                })
            }
            is StructureEvents.RequestForecastUserProfile -> {
                // A null cc is passed to ask for the user's own forecast group. first() throws
                // NoSuchElementException if the list comes back empty.
                exec(backend.getForecastGroupAtCalc(storage.accessToken, event.calcId, null), event.code, {
                    eventManager.dispatch(StructureEvents.ForecastUserProfileReceived(it.first()))
                })
            }
            is StructureEvents.RequestTagList -> {
                // ignoreCache forces a refetch even when tags are already held.
                if (event.ignoreCache || tagList.isEmpty()) {
                    exec(backend.getTagList(storage.accessToken), null, {
                        tagList.clear()
                        tagList.addAll(it)
                        eventManager.dispatch(StructureEvents.TagListReceived(it))
                    })
                } else {
                    // The reply carries the tagList instance itself, not a copy.
                    eventManager.dispatch(StructureEvents.TagListReceived(tagList))
                }
            }
            is StructureEvents.AddTag -> {
                exec(backend.createTag(storage.accessToken, event.tag.name), event.code, {
                    // A new tag is appended locally instead of reloading the whole list.
                    tagList.add(it)
                    eventManager.dispatch(StructureEvents.TagAdded(it, event.code))
                    eventManager.dispatch(StructureEvents.TagListReceived(tagList))
                })
            }
            is StructureEvents.UpdateTag -> {
                exec(backend.updateTag(storage.accessToken, event.tag.id, event.tag.name), event.code, {
                    // Clearing tagList before dispatching RequestTagList makes that request fetch
                    // from the backend. Cached profiles are dropped so they are fetched again.
                    tagList.clear()
                    profileCache.clear()
                    eventManager.dispatch(StructureEvents.RequestTagList())
                    eventManager.dispatch(StructureEvents.TagUpdated(event.code))
                })
            }
            is StructureEvents.DeleteTag -> {
                exec(backend.deleteTag(storage.accessToken, event.tag.id), event.code, {
                    // Same reload sequence as UpdateTag.
                    tagList.clear()
                    profileCache.clear()
                    eventManager.dispatch(StructureEvents.RequestTagList())
                    eventManager.dispatch(StructureEvents.TagDeleted(event.code))
                })
            }
            is StructureEvents.RequestFilter -> {
                // Filters are never cached; each request calls the backend.
                exec(backend.getFilter(storage.accessToken), null, {
                    eventManager.dispatch(StructureEvents.FilterReceived(it))
                })
            }
            is StructureEvents.ApplyFilter -> {
                exec(backend.applyFilter(storage.accessToken, event.filter), null, {
                    // Both callbacks passed to exec do the same thing: clear the lists and reload
                    // the list for storage.cc, not the cc last requested. So the reload and
                    // FilterApplied follow whichever callback exec invokes.
                    forecastStructureCache.clear()
                    structureCache.clear()
                    eventManager.dispatch(StructureEvents.RequestList(storage.cc, currentCalcId, event.isForecast, null))
                    eventManager.dispatch(StructureEvents.FilterApplied(event.filter))
                }, {
                    forecastStructureCache.clear()
                    structureCache.clear()
                    eventManager.dispatch(StructureEvents.RequestList(storage.cc, currentCalcId, event.isForecast, null))
                    eventManager.dispatch(StructureEvents.FilterApplied(event.filter))
                })
            }
            is StructureEvents.RequestSearchList -> {
                // Searches run against the calc of the most recent RequestList.
                exec(backend.getSearchList(storage.accessToken, currentCalcId, event.query), null, {
                    eventManager.dispatch(StructureEvents.ApplySearchList(event.query, it))
                })
            }
            is StructureEvents.RequestForecastSearchList -> {
                exec(backend.getForecastSearchList(storage.accessToken, currentCalcId, event.query), null, {
                    eventManager.dispatch(StructureEvents.ApplyForecastSearchList(event.query, it))
                })
            }
            is StructureEvents.UpdateForecastStructureMember -> {
                exec(backend.updateMemberForecast(storage.accessToken, event.calcId, event.cc.toInt(), event.memberEntryUpdate), null, {
                    // Makes the next forecast RequestList refetch instead of serving the stale
                    // cached list.
                    memberHasForecasted = true
                    eventManager.dispatch(StructureEvents.UpdateForecastMembers(it))
                })
            }
        }
    }

    /**
     * Set after a forecast member update and reset by the next forecast list fetch or by
     * Unauthorized.
     */
    private var memberHasForecasted = false
}
