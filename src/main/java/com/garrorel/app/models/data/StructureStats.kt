/*
 * Holds one month's structure statistics: member rank, index list, calculation time and type, and
 * open and new flags.
 */
package com.garrorel.app.models.data

import com.garrorel.app.models.enums.CalcType
import com.garrorel.app.models.enums.MemberRank
import java.util.Date

data class StructureStats(
    val month: Date,
    val rank: MemberRank?,
    val indexList: List<Index>,
    val calcTime: Date,
    val type: CalcType,
    val isOpen: Boolean,
    val isNew: Boolean,
) {
    companion object {
        /**
         * Placeholder values: current dates, no rank, no indices, type F, and both flags set to
         * true.
         */
        fun empty() = StructureStats(Date(), null, emptyList(), Date(), CalcType.F,true, true)
    }
}
