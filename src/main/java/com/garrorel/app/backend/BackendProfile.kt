/*
 * Reads the profile and partially updates it, both through the profile/ path.
 */
package com.garrorel.app.backend

import com.garrorel.app.models.data.Profile

import java.util.HashMap

import kotlin.Unit

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.PATCH
import retrofit2.http.Query

interface BackendProfile {
  /**
   * The token defaults to an empty string for Kotlin callers. A null calcId omits the query
   * parameter.
   */
  @GET("profile/")
  fun getProfile(
    @Header("X-Access-Token") token: String = "",
    @Query("calcId") calcId: Int?
  ): Call<Profile>

  /**
   * Only the keys present in the map are sent in the PATCH body.
   */
  @PATCH("profile/")
  @Headers("Content-Type: application/json")
  fun update(@Header("X-Access-Token") token: String, @Body data: HashMap<String, Any>): Call<Unit>
}
