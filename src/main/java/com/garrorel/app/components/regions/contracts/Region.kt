/*
 * Mutable record pairing a continent and country id with a language id and support phone.
 */
package com.garrorel.app.components.regions.contracts

data class Region(
    var continent: String,
    var countryId: String,
    var langId: String,
    var supportPhone: String
)
