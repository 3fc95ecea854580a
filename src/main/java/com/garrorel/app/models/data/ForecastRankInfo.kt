/*
 * Pairs a reassignable member rank with its open and new flags.
 */
package com.garrorel.app.models.data

import com.garrorel.app.models.enums.MemberRank

data class ForecastRankInfo(
    var type: MemberRank,
    val isOpen: Boolean,
    val isNew: Boolean
)
