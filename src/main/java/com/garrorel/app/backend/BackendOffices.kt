/*
 * Exposes the office list as a property, so each read yields a new Call.
 */
package com.garrorel.app.backend

import com.garrorel.app.models.data.Offices

import retrofit2.Call
import retrofit2.http.GET

interface BackendOffices {
  @get:GET("offices/")
  val offices: Call<Offices>
}
