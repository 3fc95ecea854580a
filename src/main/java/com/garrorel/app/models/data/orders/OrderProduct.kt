/*
 * Describes one product line of an order, filled by Gson from upper-case JSON keys, with mutable
 * fields for a loaded picture, a currency and a catalog product that are set after parsing.
 */
package com.garrorel.app.models.data.orders

import android.graphics.drawable.Drawable

import com.garrorel.app.components.catalog.product.CatalogProduct
import com.google.gson.annotations.SerializedName

data class OrderProduct(
    @SerializedName("CODE")
    val code: Int = 0,
    @SerializedName("QUANTITY")
    val quantity: Int = 0,
    @SerializedName("TRANSFER")
    val transfer: Int = 0,
    @SerializedName("PRICE")
    val price: Float = 0f,
    @SerializedName("PRICE_FORMATTED")
    val priceFormatted: String = "",
    @SerializedName("BONUS")
    val bonus: Float = 0f,
    @SerializedName("NAME")
    val name: String = "",
    @SerializedName("PREVIEW_PICTURE")
    val pictureLink: String = "",
    @SerializedName("LINK")
    val productLink: String = "",
) {
    /**
     * These three vars sit outside the primary constructor, so data-class equality, hashing and
     * copy never see them.
     */
    var pictureDrawable: Drawable? = null
    var currency: String = ""

    var product: CatalogProduct? = null
}
