/*
 * Reads and changes a code password for the token holder; the change is a form-encoded POST to the
 * same infoCode/ path, sending the value passed as version in the PASS field.
 */
package com.garrorel.app.backend

import com.garrorel.app.models.data.CodePasswordResponse
import com.garrorel.app.models.data.CodePasswordSendResponse
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST

interface BackendCodePassword {
    @GET("infoCode/")
    fun getCodePassword(@Header("X-Access-Token") accessToken: String): Call<CodePasswordResponse>

    @FormUrlEncoded
    @POST("infoCode/")
    fun changeCodePassword(
        @Header("X-Access-Token") accessToken: String,
        @Field("PASS") version: String,
    ): Call<CodePasswordSendResponse>
}
