/*
 * Request/response event pairs that DictionaryComponent listens for and answers.
 */
package com.garrorel.app.components.dictionary

import com.garrorel.app.core.events.EventBus
import com.garrorel.app.models.data.StructureMinStats

class DictionaryEvents {
    class RequestMaxCandidateDays : EventBus.Event()
    /**
     * Carries either the cached value or a freshly fetched one.
     */
    class MaxCandidateDaysReceived(val maxDays: Int) : EventBus.Event()

    class RequestMinStatsPerRank : EventBus.Event()
    class MinStatsPerRankReceived(val minStatsList: List<StructureMinStats>) : EventBus.Event()
}
