/*
 * Update payload holding one value and whether forecasting is enabled.
 */
package com.garrorel.app.models.data

data class ForecastMemberEntryUpdate(
        val value: Float,
        val enableForecast: Boolean
)
