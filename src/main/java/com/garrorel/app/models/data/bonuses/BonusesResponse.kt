/*
 * Holds the whole bonuses reply, balances plus report entries; missing keys keep the empty
 * defaults.
 */
package com.garrorel.app.models.data.bonuses

import com.google.gson.annotations.SerializedName

data class BonusesResponse(
    @SerializedName("BALANCES")
    val balances: Balances = Balances(),
    @SerializedName("REPORT")
    val bonusesList: List<Bonus> = listOf()
)
