/*
 * Gson model of one feature entry; every property defaults to null, so any key missing from the
 * JSON leaves that property null.
 */
package com.garrorel.app.models.data

import com.google.gson.annotations.SerializedName

data class FeatureResponse(
        @field:SerializedName("ID")
        val id: Int? = null,
        @field:SerializedName("POSITION")
        val position: Int? = null,
        @field:SerializedName("PAGE")
        val page: String? = null,
        @field:SerializedName("VISIBLE")
        val isVisible: Boolean? = null,
        @field:SerializedName("IMAGES")
        val image: String? = null,
        @field:SerializedName("DESCRIPTIONS")
        val description: String? = null
)
