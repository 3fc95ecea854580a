/*
 * Mutable registration form state with empty-string defaults, checked field by field through
 * validate().
 */
package com.garrorel.app.models.data

import com.garrorel.app.models.enums.Gender
import java.util.Date

data class RegistrationData(
    var adviserCc: String = "",
    var adviserAutocomplete: Boolean = false,
    var latitude: String = "",
    var longitude: String = "",
    var adviserPhone: String = "",
    var nameLast: String = "",
    var nameFirst: String = "",
    var nameMiddle: String = "",
    var birthday: Date = Date(),
    var gender: Gender = Gender.M,
    var country: String = "",
    var region: String = "",
    var city: String = "",
    var phone: String = "",
    var email: String = "",
    var password: String = ""
) {
    /**
     * These body properties are left out of equals, hashCode, toString and copy, unlike the
     * constructor fields.
     */
    var isNewStructureMemberRegistration = false           // Признак регистрации нового члена структуры
    var appCountry = "RU"                                  // Страна
    var appLang = "ru"                                     // Язык интерфейса

    /**
     * Returns true only if every check passes; a default birthday of Date() passes, since it is no
     * later than now. For example, password "12345" fails the six-character minimum, and
     * appCountry "RUS" fails the two-letter limit.
     */
    fun validate(): Boolean {
        return adviserCc.isNotEmpty() &&
               nameLast.isNotEmpty() &&
               nameFirst.isNotEmpty() &&
               birthday <= Date() &&
               country.isNotEmpty() &&
               city.isNotEmpty() &&
               phone.isNotEmpty() &&
               email.isNotEmpty() &&
               password.length >= 6 &&
               !appCountry.isBlank() &&
               appCountry.length <= 2 &&
               !appLang.isBlank()
    }
}
