/*
 * Gson-mapped catalog category with mutable fields, plus a bitmap and a child list.
 */
package com.garrorel.app.models.data

import android.graphics.Bitmap
import com.google.gson.annotations.SerializedName

data class CatalogCategory (
    @SerializedName("ID") var identifier: Int,
    @SerializedName("CODE") var code: String,
    @SerializedName("NAME") var name: String,
    @SerializedName("PARENT") var parent: Int,
    @SerializedName("PICTURE") var picture: String,
    @SerializedName("DESCRIPTION") var description: String? = null
) {
    /**
     * Declared in the body, so bitmap and children are left out of equals, hashCode, toString and
     * copy.
     */
    var bitmap: Bitmap? = null
    var children: MutableList<CatalogCategory>? = null
}
