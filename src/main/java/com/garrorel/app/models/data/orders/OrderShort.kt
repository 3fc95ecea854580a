/*
 * Gson-mapped summary of one order, binding upper-case JSON keys to Kotlin properties; since every
 * property has a default, Kotlin provides a no-argument constructor, so keys absent from the JSON
 * keep these defaults.
 */
package com.garrorel.app.models.data.orders

import com.google.gson.annotations.SerializedName

/**
 * Only status is a var, so it alone can change after parsing; prices and bonuses are Float, counts
 * and IDs Int.
 */
data class OrderShort(
    @SerializedName("ORDER_ID")
    val orderId: Int = 0,
    @SerializedName("CREATE_DATE")
    val createDate: String = "",
    @SerializedName("CURRENCY")
    val currency: String = "",
    @SerializedName("ORDER_WHERE_IS_CREATED")
    val createType: String = "",
    @SerializedName("STATUS")
    var status: String = "",
    @SerializedName("MEMBER_ID")
    val memberId: Int = 0,
    @SerializedName("FULL_PRICE")
    val fullPrice: Float = 0.0f,
    @SerializedName("FULL_PRICE_FORMATTED")
    val fullPriceFormatted: String = "",
    @SerializedName("PRODUCTS")
    val productsCount: Int = 0,
    @SerializedName("PRODUCTS_P")
    val productsPCount: Int = 0,
    @SerializedName("PRODUCTS_T")
    val productsTCount: Int = 0,
    @SerializedName("BONUS")
    val bonus: Float = 0.0f,
    @SerializedName("BONUS_P")
    val bonusP: Float = 0.0f,
    @SerializedName("BONUS_T")
    val bonusT: Float = 0.0f,
)
