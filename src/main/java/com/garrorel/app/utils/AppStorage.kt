/*
 * Wraps one SharedPreferences instance as typed app settings: each property reads and writes a
 * fixed key through the reified get and set operators, which pick the typed SharedPreferences call
 * from the type of the default or value. Saved accounts live in one string under a single key,
 * parsed by accounts and rebuilt by addUpdateAccount, so addAccount and updateAccount both go
 * through a read-modify-write of that string. Writes use apply, so later reads see a value at once
 * while the disk write finishes in the background.
 */
package com.garrorel.app.utils

import android.content.SharedPreferences
import java.util.Locale

/**
 * Holds no cached values of its own; every property read goes straight to preferences, so two
 * instances over the same preferences see the same settings.
 */
class AppStorage(val preferences: SharedPreferences) {

    /**
     * Position is kept per install and product under the composed key "installId:product", e.g.
     * ("abc", "shop") reads "abc:shop"; an unset pair yields 0, and passing 0 makes T Int so
     * getInt is used.
     */
    fun getLastPositionForInstallId(installId: String, product: String) =
            get("$installId:$product", 0)

    /**
     * Writes an Int, matching the Int read above; storing another type under this key would make
     * that read throw.
     */
    fun setLastPositionForInstallId(installId: String, product: String, position: Int) =
            set("$installId:$product", position)

    /**
     * Replaces the password of matching saved users; it never appends a new entry, so an unknown
     * user leaves the list unchanged.
     */
    fun updateAccount(user: String, password: String){
        addUpdateAccount(user, password, true)
    }

    /**
     * Appends the user only when no saved entry has that user name; otherwise nothing is written.
     */
    fun addAccount(user: String, password: String) {
        addUpdateAccount(user, password, false)
    }

    // Accounts are stored as "user:password;" entries in one string.
    private fun addUpdateAccount(user: String, password: String,update: Boolean) {
        // Read once into a local list so both loops below work on the same snapshot while the key
        // is rewritten.
        val accounts = this.accounts
        // No saved accounts: the new entry becomes the whole string, for both add and update.
        if (accounts.isEmpty()) {
            set(AppStorage.KEY_STORAGE_USER_PASSWORD, "$user:$password;")
        } else {
            val builder = StringBuilder()
            var isExist = false
            // This pass mainly decides whether user is already saved; once a match is seen, later
            // entries are skipped.
            for (item in accounts) {
                if (item.isNotEmpty() && !isExist) {
                    // limit = 2 keeps further colons inside the password, e.g. "b:x:y" splits into
                    // "b" and "x:y"; an entry with no colon gets an empty password.
                    val parts = item.split(":", limit = 2)
                    val storedUser = parts[0]
                    val storedPassword = parts.getOrElse(1) { "" }
                    builder.append(storedUser)
                            .append(":")
                            .append(storedPassword)
                            .append(";")
                    if (storedUser == user) {
                        isExist = true
                    }
                }
            }
            // Adding an existing user writes nothing; in every other case the list is rebuilt
            // below.
            if (!isExist || update) {
                val updated = StringBuffer()
                set(AppStorage.KEY_STORAGE_USER_PASSWORD, "$builder$user:$password;")
                // Rebuilds every entry in order, putting the new password wherever the user name
                // matches and keeping other passwords as stored.
                for (item in accounts) {
                    val parts = item.split(":", limit = 2)
                    updated.append(parts[0]).append(":")
                    if(parts[0] == user){
                        updated.append(password)
                    }else{
                        updated.append(parts.getOrElse(1) { "" })
                    }
                    updated.append(";")
                }
                // Adding appends the new entry at the end, e.g. "a:1;" plus user b with password 2
                // gives "a:1;b:2;"; updating stores the rebuilt list as it is.
                if(!update){
                    val newValue = updated.append(user).append(':').append(password).append(';').toString()
                    set(AppStorage.KEY_STORAGE_USER_PASSWORD, newValue)
                }else{
                    set(AppStorage.KEY_STORAGE_USER_PASSWORD, updated.toString())
                }
            }
        }
    }

    /**
     * Splits the stored string on ";" and drops empty pieces, so "a:1;b:2;" gives ["a:1", "b:2"]
     * and an unset or cleared key gives an empty list; each element still joins user and password
     * at the first colon.
     */
    val accounts: List<String>
        get() {
            val users = get(AppStorage.KEY_STORAGE_USER_PASSWORD, "")
            if (users.isEmpty()) return ArrayList()
            return users.split(";").filter {
                it.isNotEmpty()
            }
        }

    /**
     * Boolean flags here default to false when never stored.
     */
    var openProductFromProfile: Boolean
        get() {
            return get(AppStorage.KEY_PRODUCT_FROM_PROFILE, false)
        }
        set(value) {
            set(AppStorage.KEY_PRODUCT_FROM_PROFILE, value)
        }

    var alertDialogBackArrow: Boolean
        get() {
            return get(AppStorage.KEY_ALERT_DIALOG_BACK_ARROW, false)
        }
        set(value) {
            set(AppStorage.KEY_ALERT_DIALOG_BACK_ARROW, value)
        }

    /**
     * Unlike the other flags this one defaults to true, so it reads true until false is stored.
     */
    var alertDialog: Boolean
        get() {
            return get(AppStorage.KEY_STORAGE_ALERT_DIALOG, true)
        }
        set(value) {
            set(AppStorage.KEY_STORAGE_ALERT_DIALOG, value)
        }

    var moveToBackTask: Boolean
        get() {
            return get(AppStorage.KEY_MOVE_TO_BACK_TASK, false)
        }
        set(value) {
            set(AppStorage.KEY_MOVE_TO_BACK_TASK, value)
        }

    var autoConsultantFlag: Boolean
        get() {
            return get(AppStorage.KEY_AUTO_CONSULTANT_FLAG, false)
        }
        set(value) {
            set(AppStorage.KEY_AUTO_CONSULTANT_FLAG, value)
        }

    var rememberPassword: Boolean
        get() {
            return get(AppStorage.KEY_REMEMBER_PASSWORD, false)
        }
        set(value) {
            set(AppStorage.KEY_REMEMBER_PASSWORD, value)
        }

    var regNewUserFromProfile: Boolean
        get() {
            return get(AppStorage.KEY_REG_NEW_USER_FROM_PROFILE, false)
        }
        set(value) {
            set(AppStorage.KEY_REG_NEW_USER_FROM_PROFILE, value)
        }

    var internetAccessFail: Boolean
        get() {
            return get(AppStorage.KEY_INTERNET_ACCESS_FAIL, false)
        }
        set(value) {
            set(AppStorage.KEY_INTERNET_ACCESS_FAIL, value)
        }

    var structureWasOpenedPreviously: Boolean
        get() {
            return get(AppStorage.KEY_STRUCTURE_LAUNCH, false)
        }
        set(value) {
            set(AppStorage.KEY_STRUCTURE_LAUNCH, value)
        }

    var localeId: String
        get() {
            // Falls back to the device's current language code, and whatever is read is
            // lowercased, so a stored "EN" comes back as "en"; the setter stores the value
            // unchanged.
            val default = Locale.getDefault().language
            return get(AppStorage.KEY_LOCALE_ID, default).toLowerCase()
        }
        set(value) = set(KEY_LOCALE_ID, value)

    var activeFingerprint: Boolean
        get() {
            return get(AppStorage.KEY_USE_FINGERPRINT, false)
        }
        set(value) {
            this.set(AppStorage.KEY_USE_FINGERPRINT, value)
        }

    var askPermissionUseFingerPrint: Boolean
        get() {
            return get(AppStorage.KEY_ASK_USE_FINGERPRINT, false)
        }
        set(value) {
            this.set(AppStorage.KEY_ASK_USE_FINGERPRINT, value)
        }

    var lastActiveTime: Long
        get() {
            // Passing 0L makes get read a Long; the setter writes a Long too, so the two stay
            // matched.
            return get(AppStorage.KEY_LAST_ACTIVE_TIME, 0L)
        }
        set(value) {
            this.set(AppStorage.KEY_LAST_ACTIVE_TIME, value)
        }

    var isFCMTokenWasSent: Boolean
        get() {
            return get(KEY_FCM_TOKEN_WAS_SENT, false)
        }
        set(value) {
            set(KEY_FCM_TOKEN_WAS_SENT, value)
        }

    var isInBackOffice: Boolean
        get() {
            return get(KEY_IN_BACK_OFFICE, false)
        }
        set(value) {
            set(KEY_IN_BACK_OFFICE, value)
        }

    var isBannerClosed: Boolean
        get() {
            return get(KEY_IS_BANNER_CLOSED, false)
        }
        set(value) {
            set(KEY_IS_BANNER_CLOSED, value)
        }

    var rememberCodePassword: Boolean
        get() {
            return get(KEY_REMEMBER_CODE_PASSWORD, false)
        }
        set(value) {
            set(KEY_REMEMBER_CODE_PASSWORD, value)
        }

    var restoreCodePassword: Boolean
        get() {
            return get(KEY_RESTORE_CODE_PASSWORD, false)
        }
        set(value) {
            set(KEY_RESTORE_CODE_PASSWORD, value)
        }

    // The preference type is chosen by T; a missing string falls back to the default.
    inline operator fun <reified T> get(key: String, defaultValue: T): T {
        // T is fixed at each call site because the function is inline and reified, so the branch
        // follows the static type of defaultValue: get(key, "") reads a String, get(key, false) a
        // Boolean, and any other type throws. If the key already holds another type,
        // SharedPreferences throws ClassCastException.
        return when (T::class) {
            // getString can return null, so the elvis falls back to defaultValue and a String
            // result is never null.
            String::class -> (preferences.getString(key, defaultValue as String) ?: defaultValue) as T
            Int::class -> preferences.getInt(key, defaultValue as Int) as T
            Long::class -> preferences.getLong(key, defaultValue as Long) as T
            Boolean::class -> preferences.getBoolean(key, defaultValue as Boolean) as T
            else -> throw Exception("Unsupported type")
        }
    }

    inline operator fun <reified T> set(key: String, value: T) {
        // Each call opens its own editor and applies one key, so settings changed together are
        // written as separate edits.
        val editor = preferences.edit()
        when (T::class) {
            String::class -> editor.putString(key, value as String)
            Int::class -> editor.putInt(key, value as Int)
            Long::class -> editor.putLong(key, value as Long)
            Boolean::class -> editor.putBoolean(key, value as Boolean)
            else -> throw Exception("Unsupported type")
        }
        // apply updates the in-memory values at once and writes to disk asynchronously, without
        // reporting failure to the caller.
        editor.apply()
    }

    fun remove(key: String) {
        val editor = preferences.edit()
        // After removal the matching property returns its default again.
        editor.remove(key).apply()
    }

    fun clearAccounts() {
        val editor = preferences.edit()
        // Stores an empty string instead of removing the key; accounts treats both alike and
        // returns an empty list.
        editor.putString(KEY_STORAGE_USER_PASSWORD, "").apply()
    }

    /**
     * Coordinates are kept as strings and read as "0" when never saved.
     */
    var lastLocationLat: String
        get() = get(KEY_LAST_LOCATION_LAT, "0")
        set(value) = set(KEY_LAST_LOCATION_LAT, value)

    var lastLocationLon: String
        get() = get(KEY_LAST_LOCATION_LON, "0")
        set(value) = set(KEY_LAST_LOCATION_LON, value)

    /**
     * String settings from here on read as an empty string when unset.
     */
    var autoConsultantId: String
        get() = get(KEY_AUTO_CONSULTANT_ID, "")
        set(value) = set(KEY_AUTO_CONSULTANT_ID, value)

    var autoConsultantUserName: String
        get() = get(KEY_AUTO_CONSULTANT_USER_NAME, "")
        set(value) = set(KEY_AUTO_CONSULTANT_USER_NAME, value)

    var regConsultantId: String
        get() = get(KEY_REG_CONSULTANT_ID, "")
        set(value) = set(KEY_REG_CONSULTANT_ID, value)

    var accessToken: String
        get() = get(KEY_ACCESS_TOKEN, "")
        set(value) = set(KEY_ACCESS_TOKEN, value)

    var mobileAccessToken: String
        get() = get(KEY_MOBILE_ACCESS_TOKEN, "")
        set(value) = set(KEY_MOBILE_ACCESS_TOKEN, value)

    var mobileAccessTokenExpiryDateTime: String
        get() = get(KEY_MOBILE_ACCESS_TOKEN_EXPIRY, "")
        set(value) = set(KEY_MOBILE_ACCESS_TOKEN_EXPIRY, value)

    var deviceImei: String
        get() = get(KEY_DEVICE_IMEI, "")
        set(value) = set(KEY_DEVICE_IMEI, value)

    var deviceSerial: String
        get() = get(KEY_DEVICE_SERIAL, "")
        set(value) = set(KEY_DEVICE_SERIAL, value)

    var cc: String
        get() = get(KEY_CC, "")
        set(value) = set(KEY_CC, value)

    var pass: String
        get() = get(KEY_PASS, "")
        set(value) = set(KEY_PASS, value)

    var continentId: String
        get() = get(KEY_CONTINENT_ID, "")
        set(value) = set(KEY_CONTINENT_ID, value)

    var regionId: String
        get() = get(KEY_REGION_ID, "")
        set(value) = set(KEY_REGION_ID, value)

    var countryId: String
        get() = get(KEY_COUNTRY_ID, "")
        set(value) = set(KEY_COUNTRY_ID, value)

    var langId: String
        get() = get(KEY_LANG_ID, "")
        set(value) = set(KEY_LANG_ID, value)

    var currentGroupRecipientMemberId: String
        get() = get(AppStorage.KEY_CURRENT_RECIPIENT_MEMBER_ID, "")
        set(value) = set(AppStorage.KEY_CURRENT_RECIPIENT_MEMBER_ID, value)

    var consultantLanguages: String
        get() = get(AppStorage.KEY_CONSULTANT_LANGUAGES, "")
        set(value) = set(AppStorage.KEY_CONSULTANT_LANGUAGES, value)

    var codePassword: String
        get() = get(AppStorage.KEY_CODE_PASSWORD, "")
        set(value) = set(AppStorage.KEY_CODE_PASSWORD, value)

    var email: String
        get() = get(KEY_EMAIL, "")
        set(value) = set(KEY_EMAIL, value)

    /**
     * These names are the persisted identity of each setting; renaming one leaves existing saved
     * values under the old name, so the property falls back to its default.
     */
    companion object {
        private const val KEY_IS_BANNER_CLOSED = "storage.isBannerClosed"
        private const val KEY_IN_BACK_OFFICE = "storage.mode.isBackOffice"
        private const val KEY_EMAIL = "storage.email"
        private const val KEY_CODE_PASSWORD = "storage.codePassword"
        private const val KEY_CONSULTANT_LANGUAGES = "storage.consultantLanguages"
        private const val KEY_CURRENT_RECIPIENT_MEMBER_ID = "storage.recipient.current"
        private const val KEY_LANG_ID = "storage.langId"
        private const val KEY_LOCALE_ID = "storage.localeId"
        private const val KEY_COUNTRY_ID = "storage.countryId"
        private const val KEY_REGION_ID = "storage.regionId"
        private const val KEY_CONTINENT_ID = "storage.continentId"
        private const val KEY_PASS = "storage.pass"
        private const val KEY_CC = "storage.cc"
        private const val KEY_DEVICE_SERIAL = "storage.device.serialId"
        private const val KEY_DEVICE_IMEI = "storage.device.imeiId"
        private const val KEY_MOBILE_ACCESS_TOKEN_EXPIRY = "storage.access.mobile.token.expiry"
        private const val KEY_MOBILE_ACCESS_TOKEN = "storage.access.mobile.token"
        private const val KEY_ACCESS_TOKEN = "storage.access.token"
        private const val KEY_REG_CONSULTANT_ID = "storage.regConsultant.id"
        private const val KEY_AUTO_CONSULTANT_USER_NAME = "storage.autoConsultant.userName"
        private const val KEY_AUTO_CONSULTANT_ID = "storage.autoConsultant.id"
        private const val KEY_LAST_LOCATION_LON = "storage.lastLocation.lon"
        private const val KEY_LAST_LOCATION_LAT = "storage.lastLocation.lat"
        private const val KEY_USE_FINGERPRINT = "storage.fingerprint.use"
        private const val KEY_ASK_USE_FINGERPRINT = "storage.fingerprint.ask.use"
        private const val KEY_OPEN_PRODUCTS_COUNT = "storage.openProductsCount"
        private const val KEY_LAST_ACTIVE_TIME = "storage.user.lastActiveTime"
        private const val KEY_FCM_TOKEN_WAS_SENT = "storage.fcm.token.wasSent"
        private const val KEY_PRODUCT_FROM_PROFILE = "storage.productFromProfile"
        private const val KEY_ALERT_DIALOG_BACK_ARROW = "storage.alertDialogBackArrow"
        private const val KEY_STRUCTURE_LAUNCH = "storage.structure.launch"
        private const val KEY_MOVE_TO_BACK_TASK = "storage.moveTGoBackTask"
        private const val KEY_STORAGE_USER_PASSWORD = "storage.userPassword"
        private const val KEY_STORAGE_ALERT_DIALOG = "storage.alertDialog"
        private const val KEY_REMEMBER_PASSWORD = "storage.rememberPassword"
        private const val KEY_REMEMBER_CODE_PASSWORD = "storage.rememberCodePassword"
        private const val KEY_RESTORE_CODE_PASSWORD = "storage.restoreCodePassword"
        private const val KEY_AUTO_CONSULTANT_FLAG = "storage.autoConsultant.flag"
        private const val KEY_REG_NEW_USER_FROM_PROFILE = "storage.regUserFromProfile"
        private const val KEY_INTERNET_ACCESS_FAIL = "storage.internet.access.fail"
    }
}
