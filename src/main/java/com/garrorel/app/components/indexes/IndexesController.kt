/*
 * Drives the indexes screen. Run asks for indexes, the user profile and per-rank minimum stats,
 * and each reply fills the lazily built page and re-renders it with whatever has arrived. A
 * refresh repeats the requests, and a forbidden error becomes an access error plus a forbidden
 * notice.
 */
package com.garrorel.app.components.indexes

import com.garrorel.app.components.dictionary.DictionaryEvents
import com.garrorel.app.components.errors.ErrorType
import com.garrorel.app.components.main.MainEvents
import com.garrorel.app.components.profile.UserProfileEvents
import com.garrorel.app.core.BaseController
import com.garrorel.app.core.CoreEvents
import com.garrorel.app.core.events.EventBus

class IndexesController : BaseController() {

    /**
     * Subscriptions are registered at construction, before run can dispatch any request, so the
     * replies reach handleEvents.
     */
    init {
        eventManager.listen(IndexesEvents.IndexesReceived::class.java)
        eventManager.listen(UserProfileEvents.ProfileReceived::class.java)
        eventManager.listen(CoreEvents.RefreshData::class.java)
        eventManager.listenOnce(DictionaryEvents.MinStatsPerRankReceived::class.java)
        eventManager.listen(CoreEvents.Error::class.java, this)
    }

    private val page: IndexesPage by lazy { IndexesPage() }

    override fun run() {
        eventManager.dispatch(IndexesEvents.RequestIndexes(this))
        eventManager.dispatch(UserProfileEvents.RequestProfile())
        eventManager.dispatch(DictionaryEvents.RequestMinStatsPerRank())
    }

    override fun handleEvents(event: EventBus.Event) {
        when (event) {
            is IndexesEvents.IndexesReceived -> {
                // Opening only while the page is not added keeps a repeated IndexesReceived, such
                // as after a refresh, from opening the page twice.
                if (!page.isAdded) eventManager.dispatch(MainEvents.OpenPage(this, page))
                page.update(event.indexes)
            }

            is UserProfileEvents.ProfileReceived -> {
                page.profile = event.profile
                // Re-renders with the indexes the page already holds, so the profile and the
                // indexes may arrive in either order.
                page.update(page.indexes)
            }

            is DictionaryEvents.MinStatsPerRankReceived -> {
                page.minStatsList = event.minStatsList
                page.update(page.indexes)
            }

            is CoreEvents.RefreshData -> run()

            is CoreEvents.Error -> when (event.type) {
                ErrorType.FORBIDDEN -> {
                    eventManager.dispatch(CoreEvents.Error(ErrorType.ACCESS))
                    eventManager.dispatch(MainEvents.Forbidden(this))
                }
                else -> {
                }
            }
        }
    }
}
