/*
 * Fetches the indicator data as an Indexes object, authorised by the access token header.
 */
package com.garrorel.app.backend

import com.garrorel.app.models.data.Indexes
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header

interface BackendIndexes {
    @GET("indicator/")
    fun getIndexes(@Header("X-Access-Token") accessToken: String = ""): Call<Indexes>
}
