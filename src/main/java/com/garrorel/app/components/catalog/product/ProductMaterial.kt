/*
 * Gson model of a product material, with a numeric ID, name, link, content type and preview
 * picture read from uppercase JSON keys.
 */
package com.garrorel.app.components.catalog.product

import com.google.gson.annotations.SerializedName

data class ProductMaterial (
    @SerializedName("ID")
    var id: Double,

    @SerializedName("NAME")
    var name : String,

    @SerializedName("LINK")
    var link : String,

    @SerializedName("CONTENT_TYPE")
    var contentType: String,

    @SerializedName("PREVIEW_PICTURE")
    var previewPicture: String
){
        /**
         * Returns a new instance holding the same five values; the string references are shared,
         * not duplicated.
         */
        fun copy(): ProductMaterial {
        return ProductMaterial(id, name, link, contentType, previewPicture)
    }
}
