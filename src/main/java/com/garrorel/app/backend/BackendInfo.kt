/*
 * Declares the Retrofit endpoints for account information, settings-like lists and login. Each
 * method returns an unexecuted Call that can be executed or enqueued once. Most methods send the
 * X-Access-Token header, but autoComplete, autoCompletePost and checkPassword send none. Several
 * paths pair a read with a write: info/ is read two ways and posted by update, and autocomplete/,
 * info/languages/, learn/ and subscribe/ each have a GET and a POST.
 */
package com.garrorel.app.backend

import com.garrorel.app.models.data.AlertResponse
import com.garrorel.app.models.data.AutoCompliteResponse
import com.garrorel.app.models.data.BudgetResponse
import com.garrorel.app.models.data.FeatureResponse
import com.garrorel.app.models.data.HeadResponse
import com.garrorel.app.models.data.InfoResponse
import com.garrorel.app.models.data.LanguagesResponse
import com.garrorel.app.models.data.PersonalData
import com.garrorel.app.models.data.SecurityResponse
import com.garrorel.app.models.data.StatusResponse
import com.garrorel.app.models.data.SubscribeResponse
import com.garrorel.app.models.data.UpdateResponse

import java.util.ArrayList
import java.util.HashMap

import kotlin.Unit

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query

interface BackendInfo {
  @Headers("Content-Type: application/json")
  @GET("info/")
  fun infoJson(@Header("X-Access-Token") token: String): Call<InfoResponse>

  /**
   * This is the same GET as infoJson, but the body is decoded into a flat string-to-string map
   * instead of InfoResponse.
   */
  @GET("info/")
  @Headers("Content-Type: application/json")
  fun info(@Header("X-Access-Token") token: String): Call<HashMap<String, String>>

  @GET("info/head/")
  fun head(@Header("X-Access-Token") token: String): Call<HeadResponse>

  @GET("langs/")
  fun infoUpdate(@Header("X-Access-Token") token: String): Call<UpdateResponse>

  /**
   * Posts to the same info/ path the two readers fetch. The PersonalData body is serialized by the
   * Retrofit instance's converter.
   */
  @POST("info/")
  @Headers("Content-Type: application/json")
  fun update(@Header("X-Access-Token") token: String, @Body personalData: PersonalData?): Call<StatusResponse>

  @GET("infoSecurity/")
  fun infoSecurity(@Header("X-Access-Token") token: String): Call<SecurityResponse>

  @GET("alert/")
  fun alert(@Header("X-Access-Token") token: String): Call<ArrayList<AlertResponse>>

  /**
   * Both coordinates go as query text from each Double's toString, for example
   * latitude=55.7&longitude=37.6.
   */
  @GET("autocomplete/")
  fun autoComplete(
    @Query("latitude") lat: Double,
    @Query(
      "longitude"
    ) `long`: Double
  ): Call<AutoCompliteResponse>

  /**
   * This is a form-encoded POST to the same path as autoComplete. Retrofit drops a null id
   * argument from the form instead of sending it.
   */
  @FormUrlEncoded
  @POST("autocomplete/")
  fun autoCompletePost(
    @Field("CONSULTANT_ID") autocompliteId: String?, @Field(
      "MEMBER_ID"
    ) autocompliteId2: String?, @Field("latitude") lat: Double, @Field("longitude") `long`: Double
  ): Call<AutoCompliteResponse>

  @GET("info/budget/")
  fun budget(@Header("X-Access-Token") token: String): Call<BudgetResponse>

  @GET("info/languages/")
  fun languages(@Header("X-Access-Token") token: String, @Query("language") language: String?): Call<LanguagesResponse>

  @FormUrlEncoded
  @POST("info/languages/")
  fun addLanguages(@Header("X-Access-Token") token: String, @Field("language") language: String?): Call<Unit>

  /**
   * The credentials travel as form fields in the body with no token header. A null login or
   * password leaves that field out.
   */
  @FormUrlEncoded
  @POST("auth/")
  fun checkPassword(@Field("LOGIN") login: String?, @Field("PASSWORD") password: String?): Call<StatusResponse>

  @Headers("Content-Type: application/json")
  @GET("learn/")
  fun getFeatures(@Header("X-Access-Token") token: String): Call<List<FeatureResponse>>

  @FormUrlEncoded
  @POST("learn/")
  fun closeFeature(@Header("X-Access-Token") token: String, @Field("ID") id: Int): Call<StatusResponse>

  @Headers("Content-Type: application/json")
  @GET("subscribe/")
  fun subscriptions(@Header("X-Access-Token") token: String): Call<SubscribeResponse>

  /**
   * Retrofit omits either field when it is null, so the server may receive only one of the two.
   */
  @FormUrlEncoded
  @POST("subscribe/")
  fun subscribe(@Header("X-Access-Token") token: String, @Field("subscribeNumber") number: String?, @Field(
    "subscribe"
  ) status: String?): Call<Unit>
}
