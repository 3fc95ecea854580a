/*
 * Manages the group recipients of the token holder: listing them, removing one by member ID and
 * adding one with a member ID, name and last name. Changes go as form-encoded POSTs with
 * upper-case field names, and each call returns its own response type.
 */
package com.garrorel.app.backend

import com.garrorel.app.models.data.recipients.AddGroupRecipientResponse
import com.garrorel.app.models.data.recipients.DeleteGroupRecipientResponse
import com.garrorel.app.models.data.recipients.GroupRecipient
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST

interface BackendGroupRecipients {
    @GET("recipient/list/ ")
    fun getGroupRecipientsList(
        @Header("X-Access-Token") accessToken: String,
    ): Call<List<GroupRecipient>>

    /**
     * Deletion needs only the MEMBER_ID field.
     */
    @FormUrlEncoded
    @POST("recipient/delete/")
    fun deleteGroupRecipient(
        @Header("X-Access-Token") accessToken: String,
        @Field("MEMBER_ID") memberId: String,
    ): Call<DeleteGroupRecipientResponse>

    @FormUrlEncoded
    @POST("recipient/add/")
    fun addGroupRecipient(
        @Header("X-Access-Token") accessToken: String,
        @Field("MEMBER_ID") memberId: String,
        @Field("NAME") name: String,
        @Field("LAST_NAME") lastName: String,
    ): Call<AddGroupRecipientResponse>
}
