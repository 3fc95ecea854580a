/*
 * Gson model of a badge, read from the JSON keys TEXT and COLOR; both fields are nullable and
 * default to empty strings.
 */
package com.garrorel.app.components.catalog.product

import com.google.gson.annotations.SerializedName

data class BadgetData(
        @SerializedName("TEXT")
        var text: String? = "",

        @SerializedName("COLOR")
        var color: String? = ""
)
