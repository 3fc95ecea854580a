/*
 * Describes one order as parsed by Gson, with each property tied to an upper-case JSON key through
 * SerializedName. Most prices arrive as strings, each paired with a ready-formatted text, while
 * productSum and the bonus values are floats. The basket holds nested OrderMember entries, and
 * status alone is a var, so it can be changed after parsing.
 */
package com.garrorel.app.models.data.orders

import com.google.gson.annotations.SerializedName

/**
 * Every constructor parameter has a default, so Kotlin also emits a no-argument constructor; Gson
 * uses it, which leaves a field at its default (0, 0f, null or an empty list) when its key is
 * missing from the response.
 */
data class OrderFull(
    @SerializedName("ORDER_ID")
    val orderId:Int = 0,
    @SerializedName("CREATE_DATE")
    val createDate : String? = null,
    @SerializedName("CURRENCY")
    val currency : String? = null,
    @SerializedName("ORDER_WHERE_IS_CREATED")
    val createType : String? = null,
    @SerializedName("STATUS")
    var status : String? = null,
    @SerializedName("MEMBER_ID")
    val memberId : Int = 0,
    @SerializedName("FULL_PRICE")
    val fullPrice : String? = null,
    @SerializedName("FULL_PRICE_FORMATTED")
    val fullPriceFormatted : String? = null,
    @SerializedName("PRODUCT_SUM")
    val productSum : Float = 0f,
    @SerializedName("PRODUCT_SUM_FORMATTED")
    val productSumFormatted : String? = null,
    @SerializedName("PRICE_DELIVERY")
    val priceDelivery : String? = null,
    @SerializedName("PRICE_DELIVERY_FORMATTED")
    val priceDeliveryFormatted : String? = null,
    @SerializedName("ADDRESS")
    val address : String? = null,
    @SerializedName("PHONE")
    val phone : String? = null,
    @SerializedName("DELIVERY")
    val delivery : String? = null,
    @SerializedName("EMAIL")
    val email : String? = null,
    @SerializedName("FIO")
    val memberName : String? = null,
    @SerializedName("DATE_PAY")
    val datePay : String? = null,
    @SerializedName("DATE_SHIPPING")
    val dateShipping : String? = null,
    @SerializedName("BASKET")
    val basket : List<OrderMember> = emptyList(),
    @SerializedName("LINK_PAY")
    val linkPay : String? = null,
    @SerializedName("PRODUCTS")
    val productsCount : Int = 0,
    @SerializedName("PRODUCTS_P")
    val productsPCount : Int = 0,
    @SerializedName("PRODUCTS_T")
    val productsTCount : Int = 0,
    @SerializedName("BONUS")
    val bonus : Float = 0f,
    @SerializedName("BONUS_P")
    val bonusP : Float = 0f,
    @SerializedName("BONUS_T")
    val bonusT : Float = 0f,
    @SerializedName("COPY_ORDER")
    val linkCopyOrder : String? = null,
)
