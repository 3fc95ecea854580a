package com.garrorel.app.utils

import android.content.SharedPreferences
import java.util.Locale

class AppStorage(val preferences: SharedPreferences) {

    fun getLastPositionForInstallId(installId: String, product: String) =
            get("$installId:$product", 0)

    fun setLastPositionForInstallId(installId: String, product: String, position: Int) =
            set("$installId:$product", position)

    fun updateAccount(user: String, password: String){
        addUpdateAccount(user, password, true)
    }

    fun addAccount(user: String, password: String) {
        addUpdateAccount(user, password, false)
    }

    // Accounts are stored as "user:password;" entries in one string.
    private fun addUpdateAccount(user: String, p: String,update: Boolean) {
        val accounts = getAccounts()
        if (accounts.isEmpty()) {
            set(AppStorage.KEY_STORAGE_USER_PASSWORD, "$user:$p;")
        } else {
            val builder = StringBuilder()
            var isExist = false
            for (item in accounts) {
                if (item.isNotEmpty() && !isExist) {
                    val stem = item.split(":")
                    val u = stem[0]
                    val pas = stem[1]
                    builder.append(u)
                            .append(":")
                            .append(pas)
                            .append(";")
                    if (u == user) {
                        isExist = true
                    }
                }
            }
            if (!isExist) {
                val builder1 = StringBuffer()
                set(AppStorage.KEY_STORAGE_USER_PASSWORD, "$builder$user:$p;")
                for (item in accounts) {
                    val stem = item.split(":")
                    builder1.append(stem[0]).append(":")
                    if(stem[0] == user){
                        builder1.append(p)
                    }else{
                        builder1.append(stem[1])
                    }
                    builder1.append(";")
                }
                if(!update){
                    val newValue = builder1.append(user).append(':').append(p).append(';').toString()
                    set(AppStorage.KEY_STORAGE_USER_PASSWORD, newValue)
                }else{
                    set(AppStorage.KEY_STORAGE_USER_PASSWORD, builder1.toString())
                }
            }
        }
    }

    fun getAccounts(): List<String> {
        val users = get(AppStorage.KEY_STORAGE_USER_PASSWORD, "")
        if (users.isEmpty()) return ArrayList()
        return users.split(";").filter {
            it.isNotEmpty()
        }
    }

    fun getOpenProductFromProfile(): Boolean {
        return get(AppStorage.KEY_PRODUCT_FROM_PROFILE, false)
    }

    fun setOpenProductFromProfile(value: Boolean) {
        set(AppStorage.KEY_PRODUCT_FROM_PROFILE, value)
    }

    fun getAlertDialogBackArrow(): Boolean {
        return get(AppStorage.KEY_ALERT_DIALOG_BACK_ARROW, false)
    }

    fun setAlertDialogBackArrow(value: Boolean) {
        set(AppStorage.KEY_ALERT_DIALOG_BACK_ARROW, value)
    }

    fun getAlertDialog(): Boolean {
        return get(AppStorage.KEY_STORAGE_ALERT_DIALOG, true)
    }

    fun setAlertDialog(value: Boolean) {
        set(AppStorage.KEY_STORAGE_ALERT_DIALOG, value)
    }

    fun getMoveToBackTask(): Boolean {
        return get(AppStorage.KEY_MOVE_TO_BACK_TASK, false)
    }

    fun setMoveToBackTask(value: Boolean) {
        set(AppStorage.KEY_MOVE_TO_BACK_TASK, value)
    }

    fun getAutoConsultantFlag(): Boolean {
        return get(AppStorage.KEY_AUTO_CONSULTANT_FLAG, false)
    }

    fun setAutoConsultantFlag(value: Boolean) {
        set(AppStorage.KEY_AUTO_CONSULTANT_FLAG, value)
    }

    fun getRememberPassword(): Boolean {
        return get(AppStorage.KEY_REMEMBER_PASSWORD, false)
    }

    fun setRememberPassword(value: Boolean) {
        set(AppStorage.KEY_REMEMBER_PASSWORD, value)
    }

    fun getRegNewUserFromProfile(): Boolean {
        return get(AppStorage.KEY_REG_NEW_USER_FROM_PROFILE, false)
    }

    fun setRegNewUserFromProfile(value: Boolean) {
        set(AppStorage.KEY_REG_NEW_USER_FROM_PROFILE, value)
    }

    fun getInternetAccessFail(): Boolean {
        return get(AppStorage.KEY_INTERNET_ACCESS_FAIL, false)
    }

    fun setInternetAccessFail(value: Boolean) {
        set(AppStorage.KEY_INTERNET_ACCESS_FAIL, value)
    }

    fun getStructureWasOpenedPreviously(): Boolean {
        return get(AppStorage.KEY_STRUCTURE_LAUNCH, false)
    }

    fun setStructureWasOpenedPreviously(value: Boolean) {
        set(AppStorage.KEY_STRUCTURE_LAUNCH, value)
    }

    fun getLocaleId(): String {
        val default = Locale.getDefault().language
        return get(AppStorage.KEY_LOCALE_ID, default).toLowerCase()
    }

    fun getActiveFingerprint(): Boolean {
        return get(AppStorage.KEY_USE_FINGERPRINT, false)
    }

    fun setActiveFingerprint(value: Boolean) {
        this.set(AppStorage.KEY_USE_FINGERPRINT, value)
    }

    fun getAskPermissionUseFingerPrint(): Boolean {
        return get(AppStorage.KEY_ASK_USE_FINGERPRINT, false)
    }

    fun setAskPermissionUseFingerPrint(value: Boolean) {
        this.set(AppStorage.KEY_ASK_USE_FINGERPRINT, value)
    }

    fun getLastActiveTime(): Long {
        return get(AppStorage.KEY_LAST_ACTIVE_TIME, 0L)
    }

    fun setLastActiveTime(value: Long) {
        this.set(AppStorage.KEY_LAST_ACTIVE_TIME, value)
    }

    fun isFCMTokenWasSent(): Boolean {
        return get(KEY_FCM_TOKEN_WAS_SENT, false)
    }

    fun setFCMTokenWasSent(value: Boolean) {
        set(KEY_FCM_TOKEN_WAS_SENT, value)
    }

    fun isInBackOffice(): Boolean {
        return get(KEY_IN_BACK_OFFICE, false)
    }

    fun setInBackOffice(value: Boolean) {
        set(KEY_IN_BACK_OFFICE, value)
    }

    fun isBannerClosed(): Boolean {
        return get(KEY_IS_BANNER_CLOSED, false)
    }

    fun setBannerClosed(value: Boolean) {
        set(KEY_IS_BANNER_CLOSED, value)
    }

    fun getRememberCodePassword(): Boolean {
        return get(KEY_REMEMBER_CODE_PASSWORD, false)
    }

    fun setRememberCodePassword(value: Boolean) {
        set(KEY_REMEMBER_CODE_PASSWORD, value)
    }

    fun getRestoreCodePassword(): Boolean {
        return get(KEY_RESTORE_CODE_PASSWORD, false)
    }

    fun setRestoreCodePassword(value: Boolean) {
        set(KEY_RESTORE_CODE_PASSWORD, value)
    }

    // The preference type is chosen by T; a missing string falls back to the default.
    inline operator fun <reified T> get(key: String, defaultValue: T): T {
        return when (T::class) {
            String::class -> (preferences.getString(key, defaultValue as String) ?: defaultValue) as T
            Int::class -> preferences.getInt(key, defaultValue as Int) as T
            Long::class -> preferences.getLong(key, defaultValue as Long) as T
            Boolean::class -> preferences.getBoolean(key, defaultValue as Boolean) as T
            else -> throw Exception("Unsupported type")
        }
    }

    inline operator fun <reified T> set(key: String, value: T) {
        val editor = preferences.edit()
        when (T::class) {
            String::class -> editor.putString(key, value as String)
            Int::class -> editor.putInt(key, value as Int)
            Long::class -> editor.putLong(key, value as Long)
            Boolean::class -> editor.putBoolean(key, value as Boolean)
            else -> throw Exception("Unsupported type")
        }
        editor.apply()
    }

    fun remove(key: String) {
        val editor = preferences.edit()
        editor.remove(key).apply()
    }

    fun clearAccounts() {
        val editor = preferences.edit()
        editor.putString(KEY_STORAGE_USER_PASSWORD, "").apply()
    }

    fun getLastLocationLat() = get(KEY_LAST_LOCATION_LAT, "0")

    fun setLastLocationLat(value: String) = set(KEY_LAST_LOCATION_LAT, value)

    fun getLastLocationLon() = get(KEY_LAST_LOCATION_LON, "0")

    fun setLastLocationLon(value: String) = set(KEY_LAST_LOCATION_LON, value)

    fun getAutoConsultantId() = get(KEY_AUTO_CONSULTANT_ID, "")

    fun setAutoConsultantId(value: String) = set(KEY_AUTO_CONSULTANT_ID, value)

    fun getAutoConsultantUserName() = get(KEY_AUTO_CONSULTANT_USER_NAME, "")

    fun setAutoConsultantUserName(value: String) = set(KEY_AUTO_CONSULTANT_USER_NAME, value)

    fun getRegConsultantId() = get(KEY_REG_CONSULTANT_ID, "")

    fun setRegConsultantId(value: String) = set(KEY_REG_CONSULTANT_ID, value)

    fun getAccessToken() = get(KEY_ACCESS_TOKEN, "")

    fun setAccessToken(value: String) = set(KEY_ACCESS_TOKEN, value)

    fun getMobileAccessToken()  = get(KEY_MOBILE_ACCESS_TOKEN, "")

    fun setMobileAccessToken(value: String) = set(KEY_MOBILE_ACCESS_TOKEN, value)

    fun getMobileAccessTokenExpiryDateTime() = get(KEY_MOBILE_ACCESS_TOKEN_EXPIRY, "")

    fun setMobileAccessTokenExpiryDateTime(value: String) = set(KEY_MOBILE_ACCESS_TOKEN_EXPIRY, value)

    fun getDeviceImei() = get(KEY_DEVICE_IMEI, "")

    fun setDeviceImei(value: String) = set(KEY_DEVICE_IMEI, value)

    fun getDeviceSerial() = get(KEY_DEVICE_SERIAL, "")

    fun setDeviceSerial(value: String) = set(KEY_DEVICE_SERIAL, value)

    fun getCc() = get(KEY_CC, "")

    fun setCc(value: String) = set(KEY_CC, value)

    fun getPass() = get(KEY_PASS, "")

    fun setPass(value: String) = set(KEY_PASS, value)

    fun getContinentId() = get(KEY_CONTINENT_ID, "")

    fun setContinentId(value: String) = set(KEY_CONTINENT_ID, value)

    fun getRegionId() = get(KEY_REGION_ID, "")

    fun setRegionId(value: String) = set(KEY_REGION_ID, value)

    fun getCountryId() = get(KEY_COUNTRY_ID, "")

    fun setCountryId(value: String) = set(KEY_COUNTRY_ID, value)

    fun setLocaleId(value: String) = set(KEY_LOCALE_ID, value)

    fun getLangId() = get(KEY_LANG_ID, "")

    fun setLangId(value: String) = set(KEY_LANG_ID, value)

    fun getCurrentGroupRecipientMemberId() = get(AppStorage.KEY_CURRENT_RECIPIENT_MEMBER_ID, "")

    fun setCurrentGroupRecipientMemberId(value: String) = set(AppStorage.KEY_CURRENT_RECIPIENT_MEMBER_ID, value)

    fun getConsultantLanguages() = get(AppStorage.KEY_CONSULTANT_LANGUAGES, "")

    fun setConsultantLanguages(value: String) = set(AppStorage.KEY_CONSULTANT_LANGUAGES, value)

    fun getCodePassword() = get(AppStorage.KEY_CODE_PASSWORD, "")

    fun setCodePassword(value: String) = set(AppStorage.KEY_CODE_PASSWORD, value)

    fun getEmail() = get(KEY_EMAIL, "")

    fun setEmail(value: String) = set(KEY_EMAIL, value)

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
