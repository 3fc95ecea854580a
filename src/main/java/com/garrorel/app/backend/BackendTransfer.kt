/*
 * Declares the Retrofit endpoints for a points-transfer feature and the Gson-mapped classes their
 * JSON replies are read into. Every call sends the caller's access token in the X-Access-Token
 * header. transferCheck and transferDo both post form-encoded bodies to the same "transfer/" path
 * and differ only in the fields they send: ACTION and MONTH in both, then either one member with a
 * point amount or a whole map of fields.
 */
package com.garrorel.app.backend

import com.google.gson.annotations.SerializedName

import java.util.HashMap

import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST

interface BackendTransfer {

    /**
     * Wraps a nested "transfer" object whose only field is the "info" string.
     */
    class InfoResult (
            @SerializedName("transfer")
            var transfer: TransferInfoResult
    )

    /**
     * Every field is a String and maps to an uppercase JSON key.
     */
    class Month(
            @SerializedName("YEAR")
            var year: String,
            @SerializedName("MONTH")
            var month: String,
            @SerializedName("BALANCE")
            var balance: String,
            @SerializedName("NOT_PAID_POINTS")
            var notPaidPoints: String
    )

    /**
     * member is typed Any, so Gson builds whatever shape the JSON has, such as a map, a list or a
     * primitive.
     */
    class TransferResult (
            @SerializedName("status")
            var status: Boolean,
            @SerializedName("member")
            var member: Any
    )

    class TransferInfoResult (
            @SerializedName("info")
            var info: String
    )

    @GET("langs/")
    fun getInfo(@Header("X-Access-Token") accessToken: String): Call<InfoResult>

    @GET("transfer/months/")
    fun getMonthList(@Header("X-Access-Token") accessToken: String): Call<List<Month>>

    @FormUrlEncoded
    @POST("transfer/")
    fun transferCheck(@Header("X-Access-Token") accessToken: String,
                      @Field("ACTION") action: String,
                      @Field("MONTH") month: String,
                      @Field("MEMBER_ID") memberId: String,
                      @Field("TRANSFER_POINTS") transferPoints: String):
            Call<TransferResult>

    /**
     * Each entry of members becomes its own form field, so its keys must be complete field names.
     */
    @FormUrlEncoded
    @POST("transfer/")
    fun transferDo(@Header("X-Access-Token") accessToken: String,
                      @Field("ACTION") action: String,
                      @Field("MONTH") month: String,
                      @FieldMap members: HashMap<String, String>):
            Call<TransferResult>

}
