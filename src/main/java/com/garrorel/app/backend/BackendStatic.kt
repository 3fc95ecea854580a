/*
 * Fetches two reference values, a single Int and a list of StructureMinStats, each with the
 * X-Access-Token header.
 */
package com.garrorel.app.backend

import com.garrorel.app.models.data.StructureMinStats

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header

interface BackendStatic {
  @GET("static/maximum-candidate-days/")
  fun getMaximumCandidateDays(@Header("X-Access-Token") token: String): Call<Int>

  @GET("static/minimum-index-values/")
  fun getMinimumIndexValues(@Header("X-Access-Token") token: String): Call<MutableList<StructureMinStats>>
}
