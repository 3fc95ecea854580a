/*
 * Holds one bonus report entry: its date, currency code, and income or spent amount kept as
 * nullable text.
 */
package com.garrorel.app.models.data.bonuses

import com.google.gson.annotations.SerializedName

data class Bonus(
    @SerializedName("DATE")
    val date: BonusDate,
    @SerializedName("CURRENCY")
    val currency: String,
    @SerializedName("SUM_INCOME")
    val sumIncome: String?,
    @SerializedName("SUM_SPENT")
    val sumSpent: String?,
    @SerializedName("TYPE")
    val info: String
)
