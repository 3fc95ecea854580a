/*
 * Holds one banner that Gson fills from the JSON keys IMG, TEXT, URL, DATE, DATE_FULL and CODE,
 * all nullable, plus a mutable bitmap that starts as null.
 */
package com.garrorel.app.components.catalog.banner

import android.graphics.Bitmap
import com.google.gson.annotations.SerializedName

class FlashBanner(
    @SerializedName("IMG")
    val preview: String?,

    @SerializedName("TEXT")
    val text: String?,

    @SerializedName("URL")
    val url: String?,

    @SerializedName("DATE")
    val date: String?,

    @SerializedName("DATE_FULL")
    val dateFull: String?,

    @SerializedName("CODE")
    val code: String? = null,
) {
    var bitmap: Bitmap? = null
}
