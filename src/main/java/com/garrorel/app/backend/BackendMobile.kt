/*
 * Declares two reads without a token and one multipart upload. The reads are property getters, so
 * each access creates a new Call. Because a Call runs once, a retry needs the property read again.
 */
package com.garrorel.app.backend

import com.garrorel.app.models.data.City
import com.garrorel.app.models.data.SupportContacts
import com.garrorel.app.models.data.SupportMessageResponse

import java.util.SortedMap

import okhttp3.MultipartBody

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

interface BackendMobile {
  @get:GET("country/")
  val regions: Call<SortedMap<String, Map<String, City>>>

  @get:GET("offices/contacts/")
  val supportContacts: Call<SupportContacts>

  /**
   * Every part is nullable and Retrofit skips null parts, so callers can pass null for any of
   * file1 to file4. The version and language values travel as query parameters, not parts.
   */
  @Multipart
  @POST("feedback/")
  fun sendMessage(
    @Header("X-Access-Token") token: String,
    @Query("version") appVersion: String,
    @Query("language") language: String,
    @Part message: MultipartBody.Part?,
    @Part clubNumber: MultipartBody.Part?,
    @Part country: MultipartBody.Part?,
    @Part email: MultipartBody.Part?,
    @Part fullName: MultipartBody.Part?,
    @Part phones: MultipartBody.Part?,
    @Part type: MultipartBody.Part?,
    @Part file1: MultipartBody.Part?,
    @Part file2: MultipartBody.Part?,
    @Part file3: MultipartBody.Part?,
    @Part file4: MultipartBody.Part?
  ): Call<SupportMessageResponse>
}
