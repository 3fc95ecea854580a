/*
 * Holds the per-currency bonus balance amounts that Gson reads from upper-case currency-code keys.
 * Every parameter has a default, so a key missing from the JSON leaves that amount at 0.
 */
package com.garrorel.app.models.data.bonuses

import com.google.gson.annotations.SerializedName

data class Balances(
    @SerializedName("CZK")
    val czk: Float = 0F,
    @SerializedName("HUF")
    val huf: Float = 0F,
    @SerializedName("ILS")
    val ils: Float = 0F,
    @SerializedName("KZT")
    val kzt: Float = 0F,
    @SerializedName("RON")
    val ron: Float = 0F,
    @SerializedName("RUB")
    val rub: Float = 0F,
    @SerializedName("USD")
    val usd: Float = 0F,
    @SerializedName("BYN")
    val byn: Float = 0F,
    @SerializedName("BYR")
    val byr: Float = 0F,
    @SerializedName("BGN")
    val bgn: Float = 0F,
    @SerializedName("EUR")
    val eur: Float = 0F,
    @SerializedName("UAH")
    val uah: Float = 0F,
    @SerializedName("PLN")
    val pln: Float = 0F,
    @SerializedName("GBP")
    val gbp: Float = 0F
) {
    /**
     * Built anew on each read. It always holds 14 code/amount pairs in declaration order, zero
     * amounts included, so a caller that wants only nonzero balances must filter them.
     */
    val balancesList
        get() = listOf(
            Pair("CZK", czk),
            Pair("HUF", huf),
            Pair("ILS", ils),
            Pair("KZT", kzt),
            Pair("RON", ron),
            Pair("RUB", rub),
            Pair("USD", usd),
            Pair("BYN", byn),
            Pair("BYR", byr),
            Pair("BGN", bgn),
            Pair("EUR", eur),
            Pair("UAH", uah),
            Pair("PLN", pln),
            Pair("GBP", gbp)
        )
}
