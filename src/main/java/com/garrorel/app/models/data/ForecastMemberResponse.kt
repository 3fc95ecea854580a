/*
 * Member forecast response combining forecast values, a target value and rank info.
 */
package com.garrorel.app.models.data

data class ForecastMemberResponse(
        val cc: String,
        val forecastValues: ForecastValues,
        val targetValue: Float,
        val rank: ForecastRankInfo
)
