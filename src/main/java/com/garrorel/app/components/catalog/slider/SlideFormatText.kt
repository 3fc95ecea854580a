/*
 * Describes one slide text block: optional background and color strings, plus its text.
 */
package com.garrorel.app.components.catalog.slider

import com.google.gson.annotations.SerializedName

data class SlideFormatText(
        @SerializedName("BACKGROUND") var background: String?,
        @SerializedName("COLOR") var color: String?,
        @SerializedName("TEXT") var text: String
)
