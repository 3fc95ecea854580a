/*
 * Holds a user's profile as Gson maps it to and from upper-case JSON keys. Every field is nullable
 * and defaults to null, so a partial response still builds an object. birthdayToDate turns the
 * stored birthday text into a Date, and validateForPersonalDataScreen checks the required fields.
 * The country property has no SerializedName, so Gson uses the name "country" as its JSON key.
 */
package com.garrorel.app.models.data

import com.google.gson.annotations.SerializedName
import java.text.SimpleDateFormat
import java.util.Date

/**
 * The hide and notRegMobile flags are Int rather than Boolean, so Gson reads them as numbers.
 * region is bound to the STATE key and state to ZIP.
 */
data class PersonalData(
    /**
     * Имя
     *
     */
    @SerializedName("NAME")
    var name: String? = null,
    /**
     * Фамилия
     *
     */
    @SerializedName("LAST_NAME")
    var surname: String? = null,
    /**
     * Отчество
     *
     */
    @SerializedName("PATRONYMICS")
    var patronymics: String? = null,
    /**
     * Дата рождения
     *
     */
    @SerializedName("BIRTHDAY")
    var birthday: String? = null,
    /**
     * Индекс / Округ
     *
     */
    @SerializedName("STATE")
    var region: String? = null,
    /**
     * Населенный пункт
     *
     */
    @SerializedName("CITY")
    var city: String? = null,
    /**
     * Основной телефон
     *
     */
    @SerializedName("MOBILE")
    var phone: String? = null,
    /**
     * Email
     *
     */
    @SerializedName("EMAIL")
    var email: String? = null,
    /**
     * Способ получения / Тип
     *
     */
    @SerializedName("REASON_TYPE")
    var reasonType: Int? = null,
    /**
     * Способ получения
     *
     */
    @SerializedName("REASON")
    var reason: String? = null,
    /**
     * Адрес
     *
     */
    @SerializedName("ADDRESS")
    var address: String? = null,
    /**
     * Пароль
     *
     */
    @SerializedName("PASSWORD")
    var password: String? = null,
    /**
     * Скрыть Email
     *
     */
    @SerializedName("HIDE_EMAIL")
    var hideEmail: Int? = null,
    /**
     * Скрыть телефон
     *
     */
    @SerializedName("HIDE_MOBILE")
    var hideMobile: Int? = null,
    @SerializedName("NOT_REG_MOBILE")
    var notRegMobile: Int? = null,
    /**
     * Скрыть мессенджер
     *
     */
    @SerializedName("HIDE_MESSENGER")
    var hideMessenger: Int? = null,
    /**
     * Скрыть покупки
     *
     */
    @SerializedName("HIDE_PURCHASES")
    var hidePurchases: Int? = null,
    @SerializedName("ZIP")
    var state: String? = null,
    @SerializedName("SKYPE")
    var skype: String? = null,
    @SerializedName("TELEGRAM")
    var telegram: String? = null,
    @SerializedName("WHATSAPP")
    var whatsapp: String? = null,
    @SerializedName("VIBER")
    var viber: String? = null,

    var country: String? = null,
) {
    /**
     * Parses birthday with the pattern yyyyMMdd, so "19900215" gives 15 February 1990 at midnight
     * in the default time zone. A null birthday returns null. Text that cannot be parsed makes
     * parse throw ParseException.
     */
    fun birthdayToDate(): Date? {
        val simpleDateFormat = SimpleDateFormat("yyyyMMdd")
        return birthday?.let {
            simpleDateFormat.parse(birthday!!)
        }
    }

    /**
     * Returns false if surname, name, birthday, city or address is an empty string, or if
     * reasonType is null. A null text field passes, because null?.isEmpty() == true evaluates to
     * false.
     */
    fun validateForPersonalDataScreen(): Boolean {
        if (surname?.isEmpty() == true) return false
        if (name?.isEmpty() == true) return false
        if (birthday?.isEmpty() == true) return false
        if (city?.isEmpty() == true) return false
        if (address?.isEmpty() == true) return false
        if (reasonType == null) return false
        // reason type 5 requires a non-empty reason text
        if (reasonType == 5) {
            if (reason == null || reason!!.isEmpty()) return false
        }

        return true
    }
}
