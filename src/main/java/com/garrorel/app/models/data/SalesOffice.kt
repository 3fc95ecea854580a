/*
 * Holds one sales office's details; every constructor parameter has a default, so an instance can
 * be built with no arguments.
 */
package com.garrorel.app.models.data

data class SalesOffice(
        val NUMBER: Int = 0,
        val COUNTRY: String = "",
        val CITY: String = "",
        val ADRESS_SHORT: String = "",
        val ADDRESS_FULL: String = "",
        val LAT: String = "41.789941",
        val LNG: String = "41.863711",
        val TYPE_SALE: Int = 0,
        val PHONES: Map<String, Phones> = mapOf(),
        val EMAIL: List<String> = listOf(),
        val WORKTIME: Map<String, List<String>> = mapOf(),
        val PHOTO: List<String> = listOf()
) {
    /**
     * Declared in the body, so the generated equals, hashCode, toString and copy ignore it; it
     * stays null until a distance is assigned.
     */
    var distanceToUser: Float? = null

    companion object {
        fun empty(): SalesOffice = SalesOffice()
    }
}
