/*
 * Holds a bonus entry's date as strings, the full date plus its year, month and day parts.
 */
package com.garrorel.app.models.data.bonuses

import com.google.gson.annotations.SerializedName

data class BonusDate(
    @SerializedName("DATE")
    val fullDate: String = "",
    @SerializedName("YYYY")
    val year: String = "",
    @SerializedName("MM")
    val month: String = "",
    @SerializedName("DD")
    val day: String = ""
)
