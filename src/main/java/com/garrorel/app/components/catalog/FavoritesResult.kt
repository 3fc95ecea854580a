/*
 * A Gson-mapped favorite entry. CODE maps to identifier, and IS_FAVORITE maps to an integer flag
 * that defaults to 0.
 */
package com.garrorel.app.components.catalog

import android.graphics.Bitmap
import com.google.gson.annotations.SerializedName

data class FavoritesResult(
        @SerializedName("CODE")
        var identifier: String,
        @SerializedName("IS_FAVORITE")
        var isFavorite: Int = 0) {
    /**
     * Declared in the body, so it is left out of equals, hashCode and toString, and it is filled
     * in after parsing.
     */
    var bitmap: Bitmap? = null
}
