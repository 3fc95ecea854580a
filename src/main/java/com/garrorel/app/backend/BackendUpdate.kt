/*
 * Asks the backend for version information, sending the access token and parsing a
 * CheckVersionResponse.
 */
package com.garrorel.app.backend

import com.garrorel.app.models.data.CheckVersionResponse

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header

interface BackendUpdate {

    @GET("check_version/")
    fun checkVersion(@Header("X-Access-Token") accessToken: String): Call<CheckVersionResponse>

}
