/*
 * Holds one member's share of an order as Gson reads it from JSON, with each property bound to an
 * upper-case key and a nested list of OrderProduct items; every parameter has a default, so absent
 * keys keep these values.
 */
package com.garrorel.app.models.data.orders

import com.google.gson.annotations.SerializedName

data class OrderMember(
    @SerializedName("MEMBER_ID")
    val memberId: String = "",
    @SerializedName("NAME")
    val name: String = "",
    @SerializedName("AVATAR")
    val avatar: String = "",

    @SerializedName("PRODUCTS")
    val productsCount: Int = 0,
    @SerializedName("BONUS")
    val bonus: Float = 0f,
    @SerializedName("SUM")
    val sum: Float = 0f,

    @SerializedName("BONUS_P")
    val bonusP: Float = 0f,
    @SerializedName("BONUS_T")
    val bonusT: Float = 0f,
    @SerializedName("PRODUCTS_T")
    val productsT: Int = 0,
    @SerializedName("PRODUCTS_P")
    val productsP: Int = 0,

    @SerializedName("ITEMS")
    val items: List<OrderProduct> = emptyList()
) {
    /**
     * Set after parsing; it is declared outside the constructor, so equals, hashCode and copy
     * ignore it.
     */
    var currency = ""
}
