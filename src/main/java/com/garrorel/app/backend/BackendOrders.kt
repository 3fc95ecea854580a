/*
 * Declares the order list, order detail and order cancel requests, each sending the X-Access-Token
 * header.
 */
package com.garrorel.app.backend

import com.garrorel.app.models.data.orders.CancelOrderResponse
import com.garrorel.app.models.data.orders.OrderFull
import com.garrorel.app.models.data.orders.OrderShort

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Path
import retrofit2.http.Query

interface BackendOrders {
  /**
   * Paging values are passed as strings. The type parameter defaults to ONLINE when a Kotlin
   * caller leaves it out.
   */
  @GET("orders/")
  fun getOrders(
    @Header("X-Access-Token") token: String,
    @Query("limit") limit: String,
    @Query("page") page: String,
    @Query("type") type: String = "ONLINE"
  ): Call<List<OrderShort>>

  /**
   * Cancellation is a GET on the single-order path, with the action carried in the ACTION query
   * parameter. This path ends in a slash and the detail path does not.
   */
  @GET("order/{order_id}/")
  fun cancelOrder(
    @Header("X-Access-Token") token: String,
    @Path("order_id") orderId: String,
    @Query("ACTION") action: String
  ): Call<CancelOrderResponse>

  @GET("order/{order_id}")
  fun getDetailOrder(
    @Header("X-Access-Token") token: String,
    @Path("order_id") orderId: String
  ): Call<OrderFull>
}
