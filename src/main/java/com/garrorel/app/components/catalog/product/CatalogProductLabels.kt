/*
 * Gson model of a product label, read from the lowercase keys title and image.
 */
package com.garrorel.app.components.catalog.product

import com.google.gson.annotations.SerializedName

data class CatalogProductLabels(
    @SerializedName("title") var title: String,
    @SerializedName("image") var image: String
)
