/*
 * Retrofit declarations for authentication calls: checking a session, logging in and out, and
 * changing or requesting a password change. Session and logout send the token in the
 * X-Access-Token header, while the three JSON POSTs carry their data only in the request body.
 */
package com.garrorel.app.backend

import com.garrorel.app.models.data.ChangePassword
import com.garrorel.app.models.data.ChangePasswordRequest
import com.garrorel.app.models.data.Login
import com.garrorel.app.models.data.LoginResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import java.util.HashMap

interface BackendAuth {
    /**
     * Session data comes back as a plain string map.
     */
    @GET("auth/co/")
    fun session(@Header("X-Access-Token") accessToken: String): Call<HashMap<String, String>>

    @POST("auth/logout/")
    fun logout(@Header("X-Access-Token") accessToken: String): Call<Any>

    @Headers("Content-Type: application/json")
    @POST("auth/")
    fun login(@Body login: Login): Call<LoginResponse>

    @Headers("Content-Type: application/json")
    @POST("auth/change_password/")
    fun changePassword(@Body changePassword: ChangePassword): Call<Any>

    @Headers("Content-Type: application/json")
    @POST("auth/change_password_request/")
    fun changePasswordRequest(@Body changePassword: ChangePasswordRequest): Call<Any>
}
