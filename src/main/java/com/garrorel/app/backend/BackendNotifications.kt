/*
 * Declares settings and notification-feed endpoints. Four methods post form fields to the same
 * settings/ path. They differ only in which PUSH_ fields they include, so the server gets only the
 * values a call carries, plus TOKEN every time.
 */
package com.garrorel.app.backend

import com.garrorel.app.models.data.Notification
import com.garrorel.app.models.data.NotificationsInfo

import kotlin.Unit

import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST

interface BackendNotifications {
  @GET("settings/")
  fun getNotificationsInfo(@Header("X-Access-Token") token: String): Call<NotificationsInfo>

  /**
   * Sets both switches in one request. Each Int is sent as its decimal text.
   */
  @FormUrlEncoded
  @POST("settings/")
  fun setNotificationsInfo(
    @Header("X-Access-Token") token: String,
    @Field("PUSH_PROMO") promoValue: Int,
    @Field("PUSH_ORDER") orderValue: Int,
    @Field("TOKEN") firebaseToken: String
  ): Call<Unit>

  @FormUrlEncoded
  @POST("settings/")
  fun updateOrderNotificationsStatus(
    @Header("X-Access-Token") token: String,
    @Field("PUSH_ORDER") orderValue: Int,
    @Field("TOKEN") firebaseToken: String
  ): Call<Unit>

  @FormUrlEncoded
  @POST("settings/")
  fun updatePromoNotificationsStatus(
    @Header("X-Access-Token") token: String,
    @Field("PUSH_PROMO") promoValue: Int,
    @Field("TOKEN") firebaseToken: String
  ): Call<Unit>

  @FormUrlEncoded
  @POST("settings/")
  fun setFirebaseToken(
    @Header("X-Access-Token") token: String, @Field("TOKEN") firebaseToken: String
  ): Call<Unit>

  /**
   * These notification paths have no trailing slash, unlike the others, and resolve against the
   * base URL as written.
   */
  @GET("notification")
  fun getLastNotifications(@Header("X-Access-Token") token: String): Call<MutableList<Notification>>

  @GET("notification/new")
  fun getNewNotifications(@Header("X-Access-Token") token: String): Call<MutableList<Notification>>

  /**
   * A plain GET whose response body is discarded.
   */
  @GET("notification/update")
  fun makeNotificationAsRead(@Header("X-Access-Token") token: String): Call<Unit>
}
