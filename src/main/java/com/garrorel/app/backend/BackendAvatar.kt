/*
 * Uploads an avatar image as one multipart part of a POST, tagged with the access token; the reply
 * body is ignored as Unit.
 */
package com.garrorel.app.backend

import okhttp3.MultipartBody
import retrofit2.Call
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

interface BackendAvatar {
    @Multipart
    @POST("avatar/")
    fun updateAvatar(
        @Header("X-Access-Token") accessToken: String = "",
        @Part avatar: MultipartBody.Part,
    ): Call<Unit>
}
