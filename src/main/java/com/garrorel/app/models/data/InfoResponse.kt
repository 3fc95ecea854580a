/*
 * Holds one account profile that Gson fills from a JSON object, with each SerializedName binding
 * one exact JSON key to a property. Keys must match exactly, including case, so the all-caps keys
 * and the camelCase refCode and refCodeLink keys are matched as written. Values are kept as the
 * raw strings from the reply, and callers convert them as needed.
 */
package com.garrorel.app.models.data

import com.google.gson.annotations.SerializedName

/**
 * Every parameter defaults to null, so Kotlin also generates a no-argument constructor, and any
 * key missing from the JSON leaves its property null. Flag-like fields such as ACTIVE, BLOCKED and
 * the HIDE_ keys, and amounts such as BONUS, stay strings, so callers must parse them. As a plain
 * class, not a data class, it has identity equality and no generated copy.
 */
class InfoResponse(
    @SerializedName("LAST_NAME") val lastName: String? = null,
    @SerializedName("NAME") val name: String? = null,
    @SerializedName("SECOND_NAME") val secondName: String? = null,
    @SerializedName("TYPE_N") val typeN: String? = null,
    @SerializedName("TYPE") val type: String? = null,
    @SerializedName("CONSUMER") val consumer: String? = null,
    @SerializedName("DISTRIBUTOR") val distributor: String? = null,
    @SerializedName("STATUS_N") val statusN: String? = null,
    @SerializedName("STATUS") val status: String? = null,
    @SerializedName("ACTIVE") val active: String? = null,
    @SerializedName("BLOCKED") val blocked: String? = null,
    @SerializedName("CURRENCY") val currency: String? = null,
    @SerializedName("EMAIL") val email: String? = null,
    @SerializedName("MOBILE") val mobile: String? = null,
    @SerializedName("MEMBER_ID") val memberId: String? = null,
    @SerializedName("CANDIDATE") val candidate: String? = null,
    @SerializedName("SELF_REGISTERED") val selfRegistered: String? = null,
    @SerializedName("TRANSFER") val transfer: String? = null,
    @SerializedName("DISCOUNT_REQUIRED") val discountRequired: String? = null,
    @SerializedName("HIDE_EMAIL") val hideEmail: String? = null,
    @SerializedName("HIDE_MOBILE") val hideMobile: String? = null,
    @SerializedName("HIDE_MESSENGER") val hideMessenger: String? = null,
    @SerializedName("HIDE_PURCHASES") val hidePurchases: String? = null,
    @SerializedName("REG_COUNTRY") val regCountry: String? = null,
    @SerializedName("CURRENT_RANK") val currentRank: String? = null,
    @SerializedName("MAX_RANK") val maxRank: String? = null,
    @SerializedName("REG_EMAIL") val regEmail: String? = null,
    @SerializedName("CITY") val city: String? = null,
    @SerializedName("ADDRESS") val address: String? = null,
    @SerializedName("ZIP") val zip: String? = null,
    @SerializedName("BIRTHDAY") val birthday: String? = null,
    @SerializedName("TELEGRAM") val telegram: String? = null,
    @SerializedName("WHATSAPP") val whatsapp: String? = null,
    @SerializedName("VIBER") val viber: String? = null,
    @SerializedName("SKYPE") val skype: String? = null,
    @SerializedName("refCode") val refCode: String? = null,
    @SerializedName("refCodeLink") val refCodeLink: String? = null,
    @SerializedName("BONUS") val bonus: String? = null,
    @SerializedName("BONUS_FORMATED") val bonusFormated: String? = null,
    @SerializedName("BONUS_CURRENCY") val bonusCurrency: String? = null

)
