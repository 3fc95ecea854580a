/*
 * Describes a slide's button as read from JSON; only background and color are declared nullable.
 */
package com.garrorel.app.components.catalog.slider

import com.google.gson.annotations.SerializedName

data class SlideFormatButton(
        @SerializedName("TEXT") var text: String,
        @SerializedName("BACKGROUND") var background: String?,
        @SerializedName("COLOR") var color: String?,
        @SerializedName("TYPE") var type: Int
)
