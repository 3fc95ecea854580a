/*
 * Pairs a country name with its languages, reusing the Language type nested in City.
 */
package com.garrorel.app.models.data

class Country(
        val countryName: String,
        val langs: List<City.Language>
)
