/*
 * Fetches translater indexes as untyped JSON; the token defaults to an empty string.
 */
package com.garrorel.app.backend

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header

interface BackendTranslater {

    @GET("translater/")
    fun getIndexes(@Header("X-Access-Token") accessToken: String = ""): Call<Any>

}
