/*
 * Gson model of one city: each property is read from the JSON key named in its
 * @field:SerializedName annotation, and the city carries its own list of languages.
 */
package com.garrorel.app.models.data

import com.google.gson.annotations.SerializedName

class City(
        @field:SerializedName("ID")
        val id: Long,
        @field:SerializedName("NAME")
        val name: String,
        @field:SerializedName("FLAG_SMALL")
        val flagSmall: String,
        @field:SerializedName("PHONE")
        val supportPhone: String,
        @field:SerializedName("ALPHA_2")
        val alpha2: String,
        @field:SerializedName("LANGUAGES")
        val langs: List<Language>
) {
    /**
     * One language offered in a city; its JSON keys are lowercase, unlike the uppercase keys of
     * City.
     */
    class Language(
        @field:SerializedName("web_alpha_2")
        val web_alpha_2: String,
        @field:SerializedName("alpha_2")
        val alpha_2: String,
        @field:SerializedName("lang_name")
        val lang_name: String
    )
}
