/*
 * Holds one slider slide read by Gson, with upper-case JSON keys mapped onto its properties.
 */
package com.garrorel.app.components.catalog.slider

import android.graphics.Bitmap
import com.google.gson.annotations.SerializedName

data class Slide(
        @SerializedName("SRC") var preview: String,
        @SerializedName("DELAY") var delay: Int,
        @SerializedName("OFFER") var offer: String,
        @SerializedName("LINK") var link: String,
        @SerializedName("FORMAT") var format: SlideFormat
) {
    /**
     * Has no SerializedName key and holds an image for the slide; it starts as null.
     */
    var bitmap: Bitmap? = null
}
