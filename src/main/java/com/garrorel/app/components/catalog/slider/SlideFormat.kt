/*
 * Groups a slide's styling read by Gson: main and label text, a button, and a class descriptor.
 */
package com.garrorel.app.components.catalog.slider

import com.google.gson.annotations.SerializedName

data class SlideFormat(
        @SerializedName("MAIN") var main: SlideFormatText,
        @SerializedName("LABEL") var label: SlideFormatText,
        @SerializedName("BUTTON") var button: SlideFormatButton,
        @SerializedName("FORMAT") val format: SlideFormatClass
)
