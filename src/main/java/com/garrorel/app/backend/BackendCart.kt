/*
 * Reads the cart quantity and adds items to the cart; both calls are authorised by the access
 * token and return a CartQuantityResponse.
 */
package com.garrorel.app.backend

import com.garrorel.app.components.catalog.cart.entities.CartQuantityResponse
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST

interface BackendCart {
    @GET("cart/")
    @Headers("Content-Type: application/json")
    fun quantity(@Header("X-Access-Token") accessToken: String): Call<CartQuantityResponse>

    /**
     * Sent as form fields CODE, QUANTITY and MEMBER_ID rather than JSON.
     */
    @FormUrlEncoded
    @POST("cart/add/")
    fun add(
        @Header("X-Access-Token") accessToken: String,
        @Field("CODE") identifier: String,
        @Field("QUANTITY") quantity: Int,
        @Field("MEMBER_ID") memberId: String,
    ): Call<CartQuantityResponse>
}
