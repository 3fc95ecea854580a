/*
 * Holds notification settings parsed by Gson; the annotated properties read the PUSH_PROMO,
 * PUSH_ORDER and TOKEN JSON keys.
 */
package com.garrorel.app.models.data

import com.google.gson.annotations.SerializedName

data class NotificationsInfo(
    val status: Boolean = false,
    @SerializedName("PUSH_PROMO") val promoNotificationAvailable: Int = 0,
    @SerializedName("PUSH_ORDER") val orderNotificationAvailable: Int = 0,
    @SerializedName("TOKEN") val firebaseToken: String? = null
)
