/*
 * Pairs a MemberRank with a list of Index entries as read-only data class properties.
 */
package com.garrorel.app.models.data

import com.garrorel.app.models.enums.MemberRank

data class StructureMinStats(val rank: MemberRank, val indexList: List<Index>)
