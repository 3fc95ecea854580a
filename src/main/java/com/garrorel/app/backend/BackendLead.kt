/*
 * Declares the Retrofit endpoints for leads, their interactions and their tags, each sending the
 * X-Access-Token header. A single lead lives at leads/{id}/ and its interactions are nested under
 * it, so every interaction call needs the lead id. Full updates use PUT with a whole object, while
 * patch sends only the keys in its map.
 */
package com.garrorel.app.backend

import com.garrorel.app.models.data.Lead
import com.garrorel.app.models.data.LeadInteraction
import com.garrorel.app.models.data.Tag

import java.util.Date
import java.util.HashMap

import kotlin.Unit

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface BackendLead {
  /**
   * Because this is an operator get, Kotlin callers may write api[token, id] as well as
   * api.get(token, id).
   */
  @GET("leads/{id}/")
  operator fun get(@Header("X-Access-Token") token: String, @Path("id") id: Int): Call<Lead>

  @PUT("leads/{id}/")
  @Headers("Content-Type: application/json")
  fun update(@Header("X-Access-Token") token: String, @Path("id") id: Int, @Body lead: Lead?): Call<Lead>

  @DELETE("leads/{id}/")
  fun delete(@Header("X-Access-Token") token: String, @Path("id") id: Int): Call<Unit>

  /**
   * Only the entries in the map are serialized, so mapOf("name" to "x") changes just that field.
   * The response body is discarded.
   */
  @PATCH("leads/{id}/")
  @Headers("Content-Type: application/json")
  fun patch(@Header("X-Access-Token") token: String, @Path("id") leadId: Int, @Body data: HashMap<String, Any>): Call<Unit>

  @GET("leads/{id}/interaction/")
  fun getInteractionList(@Header("X-Access-Token") token: String, @Path("id") leadId: Int): Call<List<LeadInteraction>>

  @POST("leads/{id}/interaction/")
  @Headers("Content-Type: application/json")
  fun addInteraction(@Header("X-Access-Token") token: String, @Path("id") leadId: Int, @Body interaction: LeadInteraction?): Call<LeadInteraction>

  @PUT("leads/{id}/interaction/{interactionId}/")
  @Headers("Content-Type: application/json")
  fun updateInteraction(@Header("X-Access-Token") token: String, @Path("id") leadId: Int, @Path(
    "interactionId"
  ) interactionId: Int, @Body interaction: LeadInteraction?): Call<Unit>

  @DELETE("leads/{id}/interaction/{interactionId}/")
  fun deleteInteraction(@Header("X-Access-Token") token: String, @Path("id") leadId: Int, @Path(
    "interactionId"
  ) interactionId: Int): Call<Unit>

  /**
   * Every parameter has a default, and null query values are omitted, so getList() requests the
   * list without filters. Each tag id becomes a repeated tag[] parameter: listOf(3, 7) yields
   * tag[]=3&tag[]=7. The Date values are turned into text by Retrofit's string conversion.
   */
  @GET("leads/")
  fun getList(
    @Header("X-Access-Token") token: String? = "", @Query(
      "content"
    ) content: String? = null, @Query("tag[]") tagList: List<Int?>? = null, @Query("dateFrom") dateFrom: Date? = null, @Query(
      "dateTo"
    ) dateTo: Date? = null
  ): Call<List<Lead>>

  /**
   * Takes a list, so several leads can be created in one request.
   */
  @POST("leads/")
  @Headers("Content-Type: application/json")
  fun add(@Header("X-Access-Token") token: String, @Body leadList: List<Lead?>?): Call<List<Lead>>

  @GET("leads/tags/")
  fun getTagList(@Header("X-Access-Token") token: String): Call<List<Tag>>

  /**
   * The tag name is the whole body, encoded by the configured converter.
   */
  @POST("leads/tags/")
  @Headers("Content-Type: application/json")
  fun addTag(@Header("X-Access-Token") token: String, @Body name: String?): Call<Tag>

  @PATCH("leads/tags/{id}/")
  @Headers("Content-Type: application/json")
  fun updateTag(@Header("X-Access-Token") token: String, @Path("id") tagId: Int, @Body name: String?): Call<Unit>

  @DELETE("leads/tags/{id}/")
  fun deleteTag(@Header("X-Access-Token") token: String, @Path("id") tagId: Int): Call<Unit>
}
