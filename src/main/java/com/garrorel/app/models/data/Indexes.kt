/*
 * Groups rank figures and structure stats, with a factory for a blank instance.
 */
package com.garrorel.app.models.data

import com.garrorel.app.models.enums.MemberRank

data class Indexes (
    val cc: String,
    var maxRank: MemberRank? = null,
    var unfulfilledRankMonths: Int? = null,
    val stats: List<StructureStats> = emptyList()
) {
    companion object {
        /**
         * Sets rank and months to customer and zero rather than null.
         */
        fun empty() = Indexes(cc = "", maxRank = MemberRank.CUSTOMER, unfulfilledRankMonths = 0, stats = emptyList())
    }
}
