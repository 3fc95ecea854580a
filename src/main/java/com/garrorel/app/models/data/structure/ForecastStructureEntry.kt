/*
 * Models one member's row in a forecast structure tree, where each entry can nest child entries of
 * the same type in branch alongside a branchLevel that defaults to 1. Every parameter has a
 * default, so an entry can be built with no arguments.
 */
package com.garrorel.app.models.data.structure

import android.graphics.drawable.Drawable
import com.garrorel.app.models.data.ForecastIndex
import com.garrorel.app.models.data.ForecastMemberResponse
import com.garrorel.app.models.data.ForecastRank
import com.garrorel.app.models.data.ForecastRankInfo
import com.garrorel.app.models.data.ForecastValues
import com.garrorel.app.models.enums.MemberRank
import com.garrorel.app.models.enums.MemberType

/**
 * Only constructor parameters count in equals, hashCode, toString and copy, so the two body
 * properties below are ignored by them.
 */
data class ForecastStructureEntry(
    val cc:String = "",
    val type: MemberType = MemberType.CONSUMER,
    val rank: ForecastRank = ForecastRank(
        ForecastRankInfo(MemberRank.DIRECTOR, false, false),
        ForecastRankInfo(MemberRank.DIRECTOR, false, false)
    ),
    val isRankOpen: Boolean = false,
    val isRankNew: Boolean = false,
    val avatar: String = "",
    val nameFirst: String = "",
    val nameLast: String = "",
    val indices: List<ForecastIndex> = emptyList(),
    var forecastValues: ForecastValues = ForecastValues(500f,0f,0f),
    val hasBranch: Boolean = false,
    val branch: List<ForecastStructureEntry> = emptyList(),
    val branchLevel: Int = 1,
    val isSelected: Boolean? = null,
    val isForecastEnabled: Boolean = false,
    val isForecasted: Boolean = false) : IStructureEntry {
    /**
     * copy() leaves these null on the new instance.
     */
    var avatarDrawable: Drawable? = null
    var responseForUpdate: ForecastMemberResponse? = null
}
