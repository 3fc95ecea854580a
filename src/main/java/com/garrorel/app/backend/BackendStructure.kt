/*
 * Declares the structure endpoints: calculations, member groups and profiles, forecasts, search,
 * filter, member updates and tags, each sending the X-Access-Token header. Several reads come in
 * pairs, one plain and one with a calc/{calcId} segment. The cc and calcId arguments are Strings
 * in some methods and Ints in others, so callers must match the method they use.
 */
package com.garrorel.app.backend

import com.garrorel.app.models.StructureFilter
import com.garrorel.app.models.data.Calculation
import com.garrorel.app.models.data.ForecastMemberEntryUpdate
import com.garrorel.app.models.data.ForecastMemberResponse
import com.garrorel.app.models.data.StructureProfile
import com.garrorel.app.models.data.Tag
import com.garrorel.app.models.data.structure.ForecastStructureEntry
import com.garrorel.app.models.data.structure.StructureEntry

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

interface BackendStructure {
  @GET("structure/calcs/")
  fun getCalculationList(@Header("X-Access-Token") token: String): Call<List<Calculation>>

  /**
   * A null cc is not omitted. Retrofit rejects a null path value, so the request fails instead of
   * being sent.
   */
  @GET("structure/{cc}/")
  fun getPersonalGroup(@Header("X-Access-Token") token: String, @Path(
    "cc"
  ) cc: String?): Call<MutableList<StructureEntry>>

  @GET("structure/{cc}/calc/{calcId}/")
  fun getPersonalGroupAtCalc(@Header("X-Access-Token") token: String, @Path(
    "cc"
  ) cc: String?, @Path("calcId") calcId: String?): Call<MutableList<StructureEntry>>

  /**
   * Here cc is a nullable query parameter, so null drops it and leaves only the calcId path.
   */
  @GET("structure/forecast/{calcId}/")
  fun getForecastGroupAtCalc(
    @Header("X-Access-Token") token: String,
    @Path("calcId") calcId: Int,
    @Query("cc") cc: Int?
  ): Call<List<ForecastStructureEntry>>

  @GET("structure/profile/{cc}/")
  fun getProfile(
    @Header("X-Access-Token") token: String, @Path("cc") cc: String?
  ): Call<StructureProfile>

  @GET("structure/profile/{cc}/calc/{calcId}/")
  fun getProfileAtCalc(
    @Header("X-Access-Token") token: String, @Path("cc") cc: String?, @Path(
      "calcId"
    ) calcId: String?
  ): Call<StructureProfile>

  /**
   * Searches within the calculation given by id. A null search omits the query parameter.
   */
  @GET("structure/calc/{id}/find/")
  fun getSearchList(
    @Header("X-Access-Token") token: String, @Path("id") id: Int, @Query(
      "query"
    ) search: String?
  ): Call<MutableList<StructureEntry>>

  @GET("structure/forecast/{id}/find/")
  fun getForecastSearchList(
    @Header("X-Access-Token") token: String, @Path("id") id: Int, @Query(
      "query"
    ) search: String?
  ): Call<List<ForecastStructureEntry>>

  @GET("structure/filter/")
  fun getFilter(@Header("X-Access-Token") token: String): Call<StructureFilter>

  /**
   * Sends back a StructureFilter, the type getFilter returns, as a PUT body. The response body is
   * discarded.
   */
  @PUT("structure/filter/")
  fun applyFilter(@Header("X-Access-Token") token: String, @Body filter: StructureFilter?): Call<Unit>

  /**
   * The body is typed Any?, so whatever object is passed is serialized by the configured
   * converter. Here calcId is an Int, unlike in getProfileAtCalc.
   */
  @PATCH("structure/profile/{cc}/calc/{calcId}/")
  fun updateMember(
    @Header("X-Access-Token") token: String,
    @Path("cc") cc: String?,
    @Path("calcId") calcId: Int,
    @Body jsonData: Any?
  ): Call<Unit>

  /**
   * The path order is calcId then cc, the reverse of the profile paths.
   */
  @PUT("structure/forecast/{calcId}/{cc}/")
  fun updateMemberForecast(
    @Header("X-Access-Token") token: String,
    @Path("calcId") calcId: Int,
    @Path("cc") cc: Int,
    @Body forecastMember: ForecastMemberEntryUpdate?
  ): Call<List<ForecastMemberResponse>>

  @GET("structure/tags/")
  fun getTagList(@Header("X-Access-Token") token: String): Call<List<Tag>>

  /**
   * The name string is the whole body. Unlike updateTag, no Content-Type header is declared.
   */
  @POST("structure/tags/")
  fun createTag(@Header("X-Access-Token") token: String, @Body tagName: String?): Call<Tag>

  @PATCH("structure/tags/{id}/")
  @Headers("Content-Type: application/json")
  fun updateTag(@Header("X-Access-Token") token: String, @Path("id") id: Int, @Body name: String?): Call<Unit>

  @DELETE("structure/tags/{id}/")
  fun deleteTag(@Header("X-Access-Token") token: String, @Path("id") id: Int): Call<Unit>
}
