package com.garrorel.app.models.data.bonuses

import com.google.gson.annotations.SerializedName

// Fields are filled in by Gson through reflection; the empty strings are only defaults.
class BonusRequestResponse {
    @SerializedName("STATUS")
    val status = ""
    @SerializedName("CODE")
    val code = ""
    /**
     * True only for exactly "OK". An absent status stays empty, giving false.
     */
    val success get() = status == "OK"
}
