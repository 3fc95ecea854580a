/*
 * Lists favourite products and adds one by its code, both on the favorites path with no trailing
 * slash and with the access token header.
 */
package com.garrorel.app.backend

import com.garrorel.app.components.catalog.product.CatalogProduct
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST

interface BackendFavorites {
    @GET("favorites")
    fun list(@Header("X-Access-Token") accessToken: String): Call<List<CatalogProduct>>

    @FormUrlEncoded
    @POST("favorites")
    fun add(
        @Field("CODE") identifier: String,
        @Header("X-Access-Token") accessToken: String,
    ): Call<Unit>
}
