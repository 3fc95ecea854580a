/*
 * Bundles sales offices with an Int-keyed type map and two integer limits.
 */
package com.garrorel.app.models.data

data class Offices(
    val TYPE_SALES: Map<Int, String> = mapOf(),
    val DISTANCE_LIMIT: Int = 0,
    val WORKTIME_LIMIT: Int = 0,
    val OFFICES: List<SalesOffice> = listOf()
)
