/*
 * Gson-mapped support contact details: two hotlines, a mobile number, WhatsApp, Telegram and Viber
 * contacts, a schedule and a responsible supervisor. Any key missing from the JSON leaves its
 * field null.
 */
package com.garrorel.app.models.data

import com.google.gson.annotations.SerializedName

data class SupportContacts(
    @SerializedName("hotline_1") val hotline1: String? = null,
    @SerializedName("hotline_2") val hotline2: String? = null,
    @SerializedName("mobile_number") val mobileNumber: String? = null,
    @SerializedName("whatsapp") val whatsapp: String? = null,
    @SerializedName("tg_number") val tgNumber: String? = null,
    @SerializedName("tg_bot") val tgBot: String? = null,
    @SerializedName("viber_number") val viberNumber: String? = null,
    @SerializedName("schedule") val schedule: String? = null,
    @SerializedName("responsible_supervisor") val responsibleSupervisor: String? = null,
)
