/*
 * Stand-in for com.google.android.libraries.places.api.Places (the Google Places SDK, an outside
 * service; the served SDK cannot be used with this build). initialize() loads the small place list
 * shipped beside this class (places.tsv, on the class path); createClient() gives a client that
 * searches it.
 */
package com.google.android.libraries.places.api

import android.content.Context
import com.google.android.libraries.places.api.net.PlacesClient

object Places {

    /** One line of places.tsv: city, region and ISO country code. */
    internal class Record(val city: String, val region: String, val countryCode: String) {
        val id = "$countryCode:$city"
    }

    private var records: List<Record>? = null

    fun initialize(context: Context, apiKey: String) {
        records = Places::class.java.getResourceAsStream("places.tsv")!!.bufferedReader().useLines { lines ->
            lines.filter { it.isNotBlank() && !it.startsWith("#") }
                .map { it.split("\t") }
                .map { Record(it[0], it[1], it[2]) }
                .toList()
        }
    }

    fun createClient(context: Context): PlacesClient =
        PlacesClient(checkNotNull(records) { "Places must be initialized first." })
}
