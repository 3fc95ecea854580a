/*
 * Fetches bonus data and a bonus report, both authorised by the X-Access-Token header.
 */
package com.garrorel.app.backend

import com.garrorel.app.models.data.bonuses.BonusRequestResponse
import com.garrorel.app.models.data.bonuses.BonusesResponse
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Query

interface BackendBonusesMovement {
    @GET("bonuses/")
    fun getBonuses(
        @Header("X-Access-Token") accessToken: String,
    ): Call<BonusesResponse>

    /**
     * Without arguments the query is sent as type=bonus and period=3.
     */
    @GET("report/")
    fun report(
        @Header("X-Access-Token") accessToken: String,
        @Query("type") type: String = "bonus",
        @Query("period") period: Int = 3,
    ): Call<BonusRequestResponse>
}
