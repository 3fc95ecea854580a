/*
 * Pairs current and forecast rank info; either can be replaced after creation.
 */
package com.garrorel.app.models.data

data class ForecastRank(
        var currentRank: ForecastRankInfo,
        var forecastRank: ForecastRankInfo
)
