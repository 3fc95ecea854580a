/*
 * Declares the registration requests: an adviser lookup by a path value and two posts to reg/.
 */
package com.garrorel.app.backend

import com.garrorel.app.models.data.RegistrationAdviser
import com.garrorel.app.models.data.RegistrationData
import com.garrorel.app.models.data.RegistrationResponse

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path

interface BackendReg {
  @GET("reg/adviser/{value}/")
  fun getAdviser(@Path("value") value: String): Call<RegistrationAdviser>

  /**
   * This is the same POST as register, but it also sends the X-Access-Token header, which defaults
   * to an empty string when left out.
   */
  @POST("reg/")
  @Headers("Content-Type: application/json")
  fun registerAuth(
    @Header("X-Access-Token") token: String = "", @Body regData: RegistrationData?
  ): Call<RegistrationResponse>

  @POST("reg/")
  @Headers("Content-Type: application/json")
  fun register(@Body regData: RegistrationData?): Call<RegistrationResponse>
}
