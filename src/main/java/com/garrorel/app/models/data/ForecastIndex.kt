/*
 * Index pair where the current value is fixed and the forecast value can be changed.
 */
package com.garrorel.app.models.data

import com.garrorel.app.models.enums.IndexType

data class ForecastIndex(
        val type: IndexType,
        val currentValue: Float,
        var forecastValue: Float
)
