/*
 * Gson model of one availability entry: a number, short and full address, a phone list, an email
 * and a count kept as a string. Every field is nullable with no default, so a missing key leaves
 * its field null.
 */
package com.garrorel.app.components.catalog.product

import com.google.gson.annotations.SerializedName

data class CatalogProductAvailable(
        @SerializedName("UF_NUMBER")
        var number: String?,

        @SerializedName("UF_ADDRESS_SHORT")
        var addressShort: String?,

        @SerializedName("UF_ADDRESS_FULL")
        var addressFull: String?,

        @SerializedName("UF_PHONE")
        var phones: ArrayList< String >?,

        @SerializedName("UF_EMAIL")
        var email: String?,

        @SerializedName("COUNT")
        var count: String?
)
