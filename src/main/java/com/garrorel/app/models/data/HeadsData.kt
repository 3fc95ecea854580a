/*
 * Maps one JSON record with upper-case keys to a member's ID, recommender and consultant flags,
 * and optional name, contact channels and avatar.
 */
package com.garrorel.app.models.data

import com.google.gson.annotations.SerializedName

/**
 * Only the ID and both flags are declared non-null.
 */
data class HeadsData(
  @SerializedName("MEMBER_ID") val MEMBER_ID: String,
  @SerializedName("RECOMMENDER") val RECOMMENDER: Boolean,
  @SerializedName("CONSULTANT") val CONSULTANT: Boolean,
  @SerializedName("LAST_NAME") val LAST_NAME: String?,
  @SerializedName("NAME") val NAME: String?,
  @SerializedName("PHONE") val PHONE: String?,
  @SerializedName("EMAIL") val EMAIL: String?,
  @SerializedName("SKYPE") val SKYPE: String?,
  @SerializedName("TELEGRAM") val TELEGRAM: String?,
  @SerializedName("WHATSAPP") val WHATSAPP: String?,
  @SerializedName("VIBER") val VIBER: String?,
  @SerializedName("AVATAR") val AVATAR: String?
)
