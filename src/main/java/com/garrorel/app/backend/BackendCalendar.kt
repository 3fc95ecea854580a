/*
 * Lists calendar events as a JSON array, each mapped by Gson from upper-case keys to an Event.
 */
package com.garrorel.app.backend

import com.google.gson.annotations.SerializedName
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Headers

interface BackendCalendar {
    /**
     * Sends no access token header.
     */
    @GET("events/")
    @Headers("Content-Type: application/json")
    fun list(): Call<List<Event>>

    class Event(
        @SerializedName("NAME") var name: String,
        @SerializedName("DATE_ORIGINAL") var date: String,
        @SerializedName("LINK") var link: String,
    )
}
