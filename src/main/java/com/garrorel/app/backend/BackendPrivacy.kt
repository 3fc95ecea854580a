/*
 * Reads privacy data and posts a version back, both with the X-Access-Token header.
 */
package com.garrorel.app.backend

import com.garrorel.app.models.data.PrivacyResponse
import com.garrorel.app.models.data.PrivacySendResponse

import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST

interface BackendPrivacy {
  @GET("privacy/")
  fun privacy(@Header("X-Access-Token") token: String): Call<PrivacyResponse>

  /**
   * The non-null version string is the only form field sent.
   */
  @FormUrlEncoded
  @POST("privacy/")
  fun privacySend(
    @Header("X-Access-Token") token: String, @Field("version") version: String
  ): Call<PrivacySendResponse>
}
