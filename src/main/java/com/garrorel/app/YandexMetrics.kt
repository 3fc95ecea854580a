/*
 * Turns named user actions into analytics events for the YandexMetrica library. Each public
 * function pairs a fixed event name with the caller's installation id and zero to four named
 * values. It then hands them to the sendEventAutomated overload that matches how many name-value
 * pairs it passes. Every overload builds a read-only map whose first entry is the installation id
 * under one shared key, and forwards it to sendEventWithOneLevel. That method posts the report to
 * the main thread after 500 ms, so no public function blocks or returns a result, and the object
 * keeps no state between calls.
 */
package com.garrorel.app

import android.os.Handler
import android.os.Looper
import com.yandex.metrica.YandexMetrica

/**
 * The object holds only compile-time string constants and functions, so callers need no setup
 * before using it, and calls do not depend on one another or on call order.
 */
object YandexMetrics {
    /**
     * Constants naming a screen or action are sent verbatim as event names, while short ones such
     * as PRODUCT or COUNT are keys inside the event map. The string value, not the constant's
     * name, is what gets reported, so editing a value changes the event or key recorded from then
     * on.
     */
    private const val HOME_SUCCESS = "homeSuccess"
    private const val APP_CRASH = "appCrash"
    /**
     * OS and ANDROID form a fixed pair that only appCrash sends, giving that event the entry OS to
     * Android with no value from the caller.
     */
    private const val OS = "OS"
    private const val ANDROID = "Android"
    private const val HOME_BANNER = "homeBanner"
    private const val PRODUCT = "product"
    private const val HOME_TIMER_BANNER = "homeTimerBanner"
    private const val PRODUCT_FOTO_WATCH = "productFotoWatch"
    /**
     * COUNT is shared by three events with different value types: productFotoWatch puts an Int
     * under it, while searchProductResult and cartPaidItems put a String. The same key can
     * therefore carry 3 or "3" depending on the event.
     */
    private const val COUNT = "count"
    private const val PROFILE_FOTO_ADD = "profileFotoAdd"
    private const val PROFILE_BACKOFFICE_BUTTON = "profileBackOfficeButton"
    private const val PROFILE_SHOP_BUTTON = "profileShopButton"
    private const val AUTH_SCREEN = "authScreen"
    private const val AUTH_RESULT = "authResult"
    private const val IS_AUTH = "isAuth"
    private const val LOGOUT = "logout"
    private const val RECOVERY_SCREEN = "recoveryScreen"
    private const val RECOVERY_EMAIL_SEND = "recoveryEmailSend"
    private const val IS_RECOVERY_EMAIL_SEND = "isRecoveryEmailSend"
    private const val RECOVERY_EMAILLN = "recoveryEmailIn"
    private const val IS_RECOVERY_PASSWORD_CHANGE = "isRecoveryPasswordChange"
    private const val RECOVERY_RESULT = "recoveryResult"
    /**
     * RESULT is a key reused by recoveryResult and transferSettingsPointsSend, both of which pass
     * a Boolean value.
     */
    private const val RESULT = "result"
    private const val SIGN_UP_SCREEN = "signUpScreen"
    private const val SIGN_UP_SUCCESS = "signUpSuccess"
    private const val SIGN_UP_FAILLED = "signUpFailed"
    private const val ERROR = "error"
    private const val SIGN_UP_METHOD = "signUpMethod"
    /**
     * METHOD, ID, PHONE and AUTOSELECT are the four keys that only signUpMethod fills, which makes
     * it the sole caller of the four-pair overload.
     */
    private const val METHOD = "method"
    private const val ID = "id"
    private const val PHONE = "phone"
    private const val AUTOSELECT = "autoselect"
    private const val HOME_SCREEN = "homeScreen"
    private const val HOME_OPEN_SEARCH = "homeOpenSearch"
    private const val SEARCH_PRODUCT = "SearchProduct"
    private const val QUERY = "query"
    private const val SEARCH_PRODUCT_RESULT = "SearchProductResult"
    private const val SEARCH_PRODUCT_SELECTED = "SearchProductSelected"
    private const val HOME_OPEN_RECENTLY_PRODUCT = "homeOpenRecentlyProduct"
    private const val HOME_OPEN_CHAPTER = "homeOpenChapter"
    private const val CHAPTER = "chapter"
    private const val HOME_ADD_PRODUCT_IN_FAVORITES = "homeAddProductInFavorites"
    private const val HOME_REMOVE_PRODUCT_FROM_FAVORITES = "homeRemoveProductFromFavorites"
    private const val HOME_ADD_PRODUCT_TO_CART = "homeAddProductToCart"
    private const val PRODUCT_SCREEN = "productScreen"
    private const val PRODUCT_ADD_TO_FAVORITES = "productAddToFavorites"
    private const val PRODUCT_REMOVE_FROM_FAVORITES = "productRemoveFromFavorites"
    private const val PRODUCT_ADD_TO_CART = "productAddToCart"
    private const val PRODUCT_SHOW_MORE_DESCRIPTION = "productShowMoreDescription"
    private const val PRODUCT_SELECTED_FROM_RECENTLY = "productSelectedFromRecently"
    private const val PRODUCT_SELECTED_FROM_INTERESTED = "productSelectedFromInterested"
    private const val PRODUCT_BACK_FROM_HEADER = "productBackFromHeader"
    private const val PRODUCT_SHARE_OPENED = "productShareOpened"
    private const val CART_SCREEN = "cartScreen"
    private const val CART_ADD_TO_CART = "cartAddToCart"
    private const val CART_PAID_ITEMS = "cartPaidItems"
    private const val FAVORITES_SCREEN = "favoritesScreen"
    private const val FAVORITES_REMOVE_PRODUCT = "favoritesRemoveProduct"
    private const val PROFILE_SCREEN = "profileScreen"
    private const val PROFILE_SIGN_UP = "profileSignUp"
    private const val PROFILE_SIGN_OUT = "profileSignOut"
    private const val PROFILE_REFLINK_COPY = "profileReflinkCopy"
    private const val SETTINGS_SCREEN = "settingsScreen"
    private const val SETTINGS_REGION_SCREEN = "settingsRegionsScreen"
    private const val SETTINGS_REGION_SELECT = "settingsRegionsSelect"
    private const val REGION = "region"
    private const val LANGUAGE = "language"
    private const val SETTINGS_PUSH_SCREEN = "settingsPushScreen"
    private const val SETTINGS_PUSH_ON_OFF = "settingsPushOnOff"
    /**
     * N and ALLOW are both sent by settingsPushOnOff. ALLOW is also the key for
     * salesOfficeAskPermission, and in both events it holds a Boolean.
     */
    private const val N = "n"
    private const val ALLOW = "allow"
    private const val SUPPORT_SCREEN = "supportScreen"
    private const val SUPPORT_SEND_SUCCESS = "supportSendSuccess"
    private const val SUPPORT_SEND_FAILED = "supportSendFailed"
    private const val SALES_OFFICE_SCREEN = "salesOfficeScreen"
    private const val SALES_OFFICE_ASK_PERMISSION = "salesOfficeAskPermission"
    private const val SALES_OFFICE_SELECTED = "salesOfficeSelected"
    private const val OFFICE = "office"
    private const val SALES_OFFICE_SEARCH = "salesOfficeSearch"
    private const val TRANSFER_SETTINGS_SCREEN = "transferSettingsScreen"
    private const val TRANSFER_SETTINGS_ADD = "transferSettingsAdd"
    private const val TRANSFER_SETTINGS_DELETE = "transferSettingsDelete"
    private const val TRANSFER_SETTINGS_POINTS_SEND = "transferSettingsPointsSend"
    private const val POINTS = "points"
    private const val GROUPBY_SETTINGS_SCREEN = "groupbuySettingsScreen"
    private const val GROUPBY_SETTINGS_SELECT = "groupbuySettingsSelect"
    private const val SELECT = "select"
    private const val GROUPBY_SETTINGS_ADD = "groupbuySettingsAdd"
    private const val GROUPBY_SETTINGS_DELETE = "groupbuySettingsDelete"
    private const val PERSIONALSTRUCTURE_SCREEN = "personalstructureScreen"
    private const val TAG_SCREEN = "tagScreen"
    private const val CONTACTS_SCREEN = "contactsScreen"
    private const val CONTACTS_HIDE_PHONE = "contactsHidePhone"
    private const val CONTACTS_HIDE_EMAIL = "contactsHideEmail"
    /**
     * IS_HIDDEN is the single key for both contactsHidePhone and contactsHideEmail, so those two
     * events differ only by name.
     */
    private const val IS_HIDDEN = "isHidden"
    private const val CONTACTS_SKYPE_ADDED = "contactsSkypeAdded"
    private const val CONTACTS_TELEGRAM_ADDED = "contactsTelegramAdded"
    private const val CONTACTS_VIBER_ADDED = "contactsViberAdded"
    private const val CONTACTS_SAVED = "contactsSaved"
    private const val SESSION_DURATION = "sessionDuration"
    /**
     * DURATION is shared by sessionDuration and sessionGap, both of which pass the caller's string
     * unchanged; no conversion or unit handling happens here.
     */
    private const val DURATION = "duration"
    private const val SESSION_GAP = "sessionGap"
    private const val USER_GRADE = "userGrade"
    private const val GRADE = "grade"
    private const val ORDER_SCREEN = "ordersScreen"
    private const val ORDERS_CARD_ONLINE_OFFLINE = "ordersCardОnlineОffline"
    private const val ORDERS_CARD_OPEN = "ordersCardOpen"
    private const val ORDERS_CARD_PAY = "ordersCardPay"
    private const val ORDERS_CARD_CANCEL = "ordersCardCancel"
    private const val ORDERS_CARD_REPEAT = "ordersCardRepeat"
    /**
     * TYPE holds one of the two strings below, chosen in ordersCardOnlineOffline from a Boolean.
     */
    private const val TYPE = "type"
    private const val ONLINE = "online"
    private const val OFFLINE = "offline"
    private const val PERSONAL_DATA_SCREEN = "personalDataScreen"
    private const val WALLET_BONUS_MOVEMENT = "walletBonusMovement"
    private const val WALLET_BONUS_REGIONS = "walletBonusRegions"
    private const val WALLET_BONUS_TRANSFER = "walletBonusTransfer"
    private const val WALLET_BONUS_DISCOUNT_DETAIL = "walletBonusDiscountDetail"
    private const val FILE_WAREHOUSE_SCREEN = "fileWarehouseScreen"
    private const val FILE_NAME = "fileName"
    private const val FILE_WAREHOUSE_FILE_OPEN = "fileWarehouseFileOpen"
    private const val CALENDAR_SCREEN = "calendarScreen"
    private const val CALENDAR_LINK_GO = "calendarLinkGo"
    private const val LINK = "link"
    private const val MY_STATEMENT_SCREEN = "myStatementScreen"
    private const val BACKOFFICE_MY_INDEXES = "backofficeMyIndexes"
    private const val BACKOFFICE_REPORTS = "backofficeReports"
    private const val BACKOFFICE_REPORTS_MONTH = "backofficeReportsMonth"
    private const val MONTH = "month"
    private const val BACKOFFICE_REPORTS_MONTH_PERSON = "backofficeReportsMonthPerson"
    private const val BACKOFFICE_REPORTS_PHONE_CALL = "backofficeReportsPhoneCall"
    private const val BACKOFFICE_LEADS = "backofficeLeads"
    private const val BACKOFFICE_LEADS_CARD = "backofficeLeadsCard"
    private const val BACKOFFICE_LEADS_ADD = "backofficeLeadsAdd"
    private const val BACKOFFICE_LEADS_ADD_OK = "backofficeLeadsAddOk"
    private const val BACKOFFICE_LEADS_CARD_PHONE = "backofficeLeadsCardPhone"
    private const val BACKOFFICE_NOTIFICATIONS = "backofficeNotifications"
    private const val BACKOFFICE_NOTIFICATIONS_CARD = "backofficeNotificationsCard"

    /**
     * This is the key of the entry every sendEventAutomated overload puts first in its map. Its
     * value is the caller's installationId, which may be null because every public function takes
     * it as String?.
     */
    private const val INSTALLATION_ID = "installationId"

    /**
     * Each public function below is a single expression that fixes the event name and picks the
     * overload by argument count. For example, homeSuccess("abc") reports "homeSuccess" with the
     * map {installationId=abc}, and homeSuccess(null) reports it with {installationId=null}.
     */
    fun homeSuccess(installationId: String?)                                                 = sendEventAutomated(HOME_SUCCESS, installationId)
    /**
     * appCrash takes no value from the caller, yet it goes through the one-pair overload with a
     * fixed pair, so appCrash(id) reports {installationId=id, OS=Android}.
     */
    fun appCrash(installationId: String?)                                                    = sendEventAutomated(APP_CRASH, installationId, OS, ANDROID)
    fun homeBanner(installationId: String?, product: String)                                 = sendEventAutomated(HOME_BANNER, installationId, PRODUCT, product)
    fun homeTimerBanner(installationId: String?)                                             = sendEventAutomated(HOME_TIMER_BANNER, installationId)
    /**
     * productFotoWatch(id, "p1", 4) uses the two-pair overload and reports {installationId=id,
     * product=p1, count=4}, with count kept as an Int rather than turned into text.
     */
    fun productFotoWatch(installationId: String?, product: String, count: Int)               = sendEventAutomated(PRODUCT_FOTO_WATCH, installationId, PRODUCT, product, COUNT, count)
    fun profileFotoAdd(installationId: String?)                                              = sendEventAutomated(PROFILE_FOTO_ADD, installationId)
    fun profileBackOfficeButton(installationId: String?)                                     = sendEventAutomated(PROFILE_BACKOFFICE_BUTTON, installationId)
    fun profileShopButton(installationId: String?)                                           = sendEventAutomated(PROFILE_SHOP_BUTTON, installationId)
    fun authScreen(installationId: String?)                                                  = sendEventAutomated(AUTH_SCREEN, installationId)
    /**
     * Boolean arguments such as isAuth reach the map as Boolean values, so authResult(id, true)
     * reports {installationId=id, isAuth=true}.
     */
    fun authResult(installationId: String?, isAuth: Boolean)                                 = sendEventAutomated(AUTH_RESULT, installationId, IS_AUTH, isAuth)
    fun logout(installationId: String?)                                                      = sendEventAutomated(LOGOUT, installationId)
    fun recoveryScreen(installationId: String?)                                              = sendEventAutomated(RECOVERY_SCREEN, installationId)
    fun recoveryEmailSend(installationId: String?, isRecoveryEmailSend: Boolean)             = sendEventAutomated(RECOVERY_EMAIL_SEND, installationId, IS_RECOVERY_EMAIL_SEND, isRecoveryEmailSend)
    fun recoveryEmailln(installationId: String?, isRecoveryPasswordChange: Boolean)          = sendEventAutomated(RECOVERY_EMAILLN, installationId, IS_RECOVERY_PASSWORD_CHANGE, isRecoveryPasswordChange)
    fun recoveryResult(installationId: String?, result: Boolean)                             = sendEventAutomated(RECOVERY_RESULT, installationId, RESULT, result)
    fun signUpScreen(installationId: String?)                                                = sendEventAutomated(SIGN_UP_SCREEN, installationId)
    fun signUpSuccess(installationId: String?)                                               = sendEventAutomated(SIGN_UP_SUCCESS, installationId)
    /**
     * Only the single string passed as firstError is sent, under the key "error"; any other error
     * the caller knows of is not part of this event.
     */
    fun signUpFailled(installationId: String?, firstError: String)                           = sendEventAutomated(SIGN_UP_FAILLED, installationId, ERROR, firstError)
    /**
     * This is the only function with four pairs, so it goes through the four-pair overload. The
     * reported map holds five entries in this order: installationId, method, id, phone,
     * autoselect.
     */
    fun signUpMethod(installationId: String?, method: String, id: String, phone: String, autoselect: String) = sendEventAutomated(SIGN_UP_METHOD, installationId, METHOD, method, ID, id, PHONE, phone, AUTOSELECT, autoselect)
    fun homeScreen(installationId: String?)                                                  = sendEventAutomated(HOME_SCREEN, installationId)
    fun homeOpenSearch(installationId: String?)                                              = sendEventAutomated(HOME_OPEN_SEARCH, installationId)
    fun searchProduct(installationId: String?, query: String)                                = sendEventAutomated(SEARCH_PRODUCT, installationId, QUERY, query)
    /**
     * Two pairs are sent, query then count, so searchProductResult(id, "tea", "12") reports
     * {installationId=id, query=tea, count=12}. Here count is text, unlike in productFotoWatch.
     */
    fun searchProductResult(installationId: String?, query: String, count: String)           = sendEventAutomated(SEARCH_PRODUCT_RESULT, installationId, QUERY, query, COUNT, count)
    /**
     * Product events from home, search, the product screen, cart and favorites all use the same
     * key "product". Only the event name tells where the action happened.
     */
    fun searchProductSelected(installationId: String?, product: String)                      = sendEventAutomated(SEARCH_PRODUCT_SELECTED, installationId, PRODUCT, product)
    fun homeOpenRecentlyProduct(installationId: String?, product: String)                    = sendEventAutomated(HOME_OPEN_RECENTLY_PRODUCT, installationId, PRODUCT, product)
    fun homeOpenChapter(installationId: String?, chapter: String)                            = sendEventAutomated(HOME_OPEN_CHAPTER, installationId, CHAPTER, chapter)
    fun homeAddProductInFavorites(installationId: String?, product: String)                  = sendEventAutomated(HOME_ADD_PRODUCT_IN_FAVORITES, installationId, PRODUCT, product)
    fun homeRemoveProductFromFavorites(installationId: String?, product: String)             = sendEventAutomated(HOME_REMOVE_PRODUCT_FROM_FAVORITES, installationId, PRODUCT, product)
    fun homeAddProductToCart(installationId: String?, product: String)                       = sendEventAutomated(HOME_ADD_PRODUCT_TO_CART, installationId, PRODUCT, product)
    fun productScreen(installationId: String?, product: String)                              = sendEventAutomated(PRODUCT_SCREEN, installationId, PRODUCT, product)
    fun productAddToFavorites(installationId: String?, product: String)                      = sendEventAutomated(PRODUCT_ADD_TO_FAVORITES, installationId, PRODUCT, product)
    fun productRemoveFromFavorites(installationId: String?, product: String)                 = sendEventAutomated(PRODUCT_REMOVE_FROM_FAVORITES, installationId, PRODUCT, product)
    fun productAddToCart(installationId: String?, product: String)                           = sendEventAutomated(PRODUCT_ADD_TO_CART, installationId, PRODUCT, product)
    fun productShowMoreDescription(installationId: String?, product: String)                 = sendEventAutomated(PRODUCT_SHOW_MORE_DESCRIPTION, installationId, PRODUCT, product)
    fun productSelectedFromRecently(installationId: String?, product: String)                = sendEventAutomated(PRODUCT_SELECTED_FROM_RECENTLY, installationId, PRODUCT, product)
    fun productSelectedFromInterested(installationId: String?, product: String)              = sendEventAutomated(PRODUCT_SELECTED_FROM_INTERESTED, installationId, PRODUCT, product)
    fun productBackFromHeader(installationId: String?, product: String)                      = sendEventAutomated(PRODUCT_BACK_FROM_HEADER, installationId, PRODUCT, product)
    fun productShareOpened(installationId: String?, product: String)                         = sendEventAutomated(PRODUCT_SHARE_OPENED, installationId, PRODUCT, product)
    fun cartScreen(installationId: String?)                                                  = sendEventAutomated(CART_SCREEN, installationId)
    fun cartAddToCart(installationId: String?, product: String)                              = sendEventAutomated(CART_ADD_TO_CART, installationId, PRODUCT, product)
    fun cartPaidItems(installationId: String?, count: String)                                = sendEventAutomated(CART_PAID_ITEMS, installationId, COUNT, count)
    fun favoritesScreen(installationId: String?)                                             = sendEventAutomated(FAVORITES_SCREEN, installationId)
    fun favoritesRemoveProduct(installationId: String?, product: String)                     = sendEventAutomated(FAVORITES_REMOVE_PRODUCT, installationId, PRODUCT, product)
    fun profileScreen(installationId: String?)                                               = sendEventAutomated(PROFILE_SCREEN, installationId)
    fun profileSignUp(installationId: String?)                                               = sendEventAutomated(PROFILE_SIGN_UP, installationId)
    fun profileSignOut(installationId: String?)                                              = sendEventAutomated(PROFILE_SIGN_OUT, installationId)
    fun profileReflinkCopy(installationId: String?)                                          = sendEventAutomated(PROFILE_REFLINK_COPY, installationId)
    fun settingsScreen(installationId: String?)                                              = sendEventAutomated(SETTINGS_SCREEN, installationId)
    fun settingsRegionScreen(installationId: String?)                                        = sendEventAutomated(SETTINGS_REGION_SCREEN, installationId)
    /**
     * settingsRegionSelect(id, r, l) reports {installationId=id, region=r, language=l}. Both
     * values are non-null Strings, so this event always carries all three entries.
     */
    fun settingsRegionSelect(installationId: String?, region: String, language: String)      = sendEventAutomated(SETTINGS_REGION_SELECT, installationId, REGION, region, LANGUAGE, language)
    fun settingsPushScreen(installationId: String?)                                          = sendEventAutomated(SETTINGS_PUSH_SCREEN, installationId)
    /**
     * The onOff flag is reported under the key "allow", not under its parameter name, and n goes
     * under "n". settingsPushOnOff(id, "x", false) reports {installationId=id, n=x, allow=false}.
     */
    fun settingsPushOnOff(installationId: String?, n: String, onOff: Boolean)                = sendEventAutomated(SETTINGS_PUSH_ON_OFF, installationId, N, n, ALLOW, onOff)
    fun supportScreen(installationId: String?)       = sendEventAutomated(SUPPORT_SCREEN, installationId)
    fun supportSendSuccess(installationId: String?)  = sendEventAutomated(SUPPORT_SEND_SUCCESS, installationId)
    fun supportSendFailed(installationId: String?)   = sendEventAutomated(SUPPORT_SEND_FAILED, installationId)
    fun salesOfficeScreen(installationId: String?)                                           = sendEventAutomated(SALES_OFFICE_SCREEN, installationId)
    fun salesOfficeAskPermission(installationId: String?, allow: Boolean)                    = sendEventAutomated(SALES_OFFICE_ASK_PERMISSION, installationId, ALLOW, allow)
    fun salesOfficeSelected(installationId: String?, office: String)                         = sendEventAutomated(SALES_OFFICE_SELECTED, installationId, OFFICE, office)
    fun salesOfficeSearch(installationId: String?, query: String)                            = sendEventAutomated(SALES_OFFICE_SEARCH, installationId, QUERY, query)
    fun transferSettingsScreen(installationId: String?)                                      = sendEventAutomated(TRANSFER_SETTINGS_SCREEN, installationId)
    fun transferSettingsAdd(installationId: String?)                                         = sendEventAutomated(TRANSFER_SETTINGS_ADD, installationId)
    fun transferSettingsDelete(installationId: String?)                                      = sendEventAutomated(TRANSFER_SETTINGS_DELETE, installationId)
    /**
     * This event mixes a String and a Boolean: transferSettingsPointsSend(id, "50", true) reports
     * {installationId=id, points=50, result=true}, with points left as text rather than parsed
     * into a number.
     */
    fun transferSettingsPointsSend(installationId: String?, points: String, result: Boolean) = sendEventAutomated(TRANSFER_SETTINGS_POINTS_SEND, installationId, POINTS, points, RESULT, result)
    fun groupbySettingsScreen(installationId: String?)                                       = sendEventAutomated(GROUPBY_SETTINGS_SCREEN, installationId)
    fun groupbySettingsSelect(installationId: String?, select: Boolean)                      = sendEventAutomated(GROUPBY_SETTINGS_SELECT, installationId, SELECT, select)
    fun groupbySettingsAdd(installationId: String?)                                          = sendEventAutomated(GROUPBY_SETTINGS_ADD, installationId)
    fun groupbySettingsDelete(installationId: String?)                                       = sendEventAutomated(GROUPBY_SETTINGS_DELETE, installationId)
    fun persionalstructureScreen(installationId: String?)                                    = sendEventAutomated(PERSIONALSTRUCTURE_SCREEN, installationId)
    fun tagScreen(installationId: String?)                                                   = sendEventAutomated(TAG_SCREEN, installationId)
    fun contactsScreen(installationId: String?)                                              = sendEventAutomated(CONTACTS_SCREEN, installationId)
    fun contactsHidePhone(installationId: String?, isHidden: Boolean)                        = sendEventAutomated(CONTACTS_HIDE_PHONE, installationId, IS_HIDDEN, isHidden)
    fun contactsHideEmail(installationId: String?, isHidden: Boolean)                        = sendEventAutomated(CONTACTS_HIDE_EMAIL, installationId, IS_HIDDEN, isHidden)
    fun contactsSkypeAdded(installationId: String?)                                          = sendEventAutomated(CONTACTS_SKYPE_ADDED, installationId)
    fun contactsTelegramAdded(installationId: String?)                                       = sendEventAutomated(CONTACTS_TELEGRAM_ADDED, installationId)
    fun contactsViberAdded(installationId: String?)                                          = sendEventAutomated(CONTACTS_VIBER_ADDED, installationId)
    fun contactsSaved(installationId: String?)                                               = sendEventAutomated(CONTACTS_SAVED, installationId)
    fun sessionDuration(installationId: String?, duration: String)                           = sendEventAutomated(SESSION_DURATION, installationId, DURATION, duration)
    fun sessionGap(installationId: String?, duration: String)                                = sendEventAutomated(SESSION_GAP, installationId, DURATION, duration)
    fun userGrade(installationId: String?, grade: String)                                    = sendEventAutomated(USER_GRADE, installationId, GRADE, grade)
    fun ordersScreen(installationId: String?)                                                = sendEventAutomated(ORDER_SCREEN, installationId)
    /**
     * The Boolean itself is never sent. True becomes the string "online" and false becomes
     * "offline" under the key "type", so ordersCardOnlineOffline(id, true) reports
     * {installationId=id, type=online}.
     */
    fun ordersCardOnlineOffline(installationId: String?, type: Boolean)                      = sendEventAutomated(ORDERS_CARD_ONLINE_OFFLINE, installationId, TYPE, if(type) ONLINE else OFFLINE)
    fun ordersCardOpen(installationId: String?)                                              = sendEventAutomated(ORDERS_CARD_OPEN, installationId)
    fun ordersCardPay(installationId: String?)                                               = sendEventAutomated(ORDERS_CARD_PAY, installationId)
    fun ordersCardCancel(installationId: String?)                                            = sendEventAutomated(ORDERS_CARD_CANCEL, installationId)
    fun ordersCardRepeat(installationId: String?)                                            = sendEventAutomated(ORDERS_CARD_REPEAT, installationId)
    fun personalDataScreen(installationId: String?)                                          = sendEventAutomated(PERSONAL_DATA_SCREEN, installationId)
    fun walletBonusMovement(installationId: String?)                                         = sendEventAutomated(WALLET_BONUS_MOVEMENT, installationId)
    fun walletBonusRegions(installationId: String?)                                          = sendEventAutomated(WALLET_BONUS_REGIONS, installationId)
    fun walletBonusTransfer(installationId: String?)                                         = sendEventAutomated(WALLET_BONUS_TRANSFER, installationId)
    fun walletBonusDiscountDetail(installationId: String?)                                   = sendEventAutomated(WALLET_BONUS_DISCOUNT_DETAIL, installationId)
    fun fileWarehouseScreen(installationId: String?)                                         = sendEventAutomated(FILE_WAREHOUSE_SCREEN, installationId)
    fun fileWarehouseFileOpen(installationId: String?, fileName: String)                     = sendEventAutomated(FILE_WAREHOUSE_FILE_OPEN, installationId, FILE_NAME, fileName)
    fun calendarScreen(installationId: String?)                                              = sendEventAutomated(CALENDAR_SCREEN, installationId)
    fun calendarLinkGo(installationId: String?, link: String)                                = sendEventAutomated(CALENDAR_LINK_GO, installationId, LINK, link)
    fun myStatementScreen(installationId: String?)                                           = sendEventAutomated(MY_STATEMENT_SCREEN, installationId)
    fun backofficeMyIndexes(installationId: String?)                                         = sendEventAutomated(BACKOFFICE_MY_INDEXES, installationId)
    fun backofficeReports(installationId: String?)                                           = sendEventAutomated(BACKOFFICE_REPORTS, installationId)
    /**
     * This is the only public function whose extra value is nullable. A null month still produces
     * the entry month=null in the map rather than dropping the key.
     */
    fun backofficeReportsMonth(installationId: String?, month: String?)                      = sendEventAutomated(BACKOFFICE_REPORTS_MONTH, installationId, MONTH, month)
    fun backofficeReportsMonthPerson(installationId: String?)                                = sendEventAutomated(BACKOFFICE_REPORTS_MONTH_PERSON, installationId)
    fun backofficeReportsPhoneCall(installationId: String?)                                  = sendEventAutomated(BACKOFFICE_REPORTS_PHONE_CALL, installationId)
    fun backofficeLeads(installationId: String?)                                             = sendEventAutomated(BACKOFFICE_LEADS, installationId)
    fun backofficeLeadsCard(installationId: String?)                                         = sendEventAutomated(BACKOFFICE_LEADS_CARD, installationId)
    fun backofficeLeadsAdd(installationId: String?)                                          = sendEventAutomated(BACKOFFICE_LEADS_ADD, installationId)
    fun backofficeLeadsAddOk(installationId: String?)                                        = sendEventAutomated(BACKOFFICE_LEADS_ADD_OK, installationId)
    fun backofficeLeadsCardPhone(installationId: String?)                                    = sendEventAutomated(BACKOFFICE_LEADS_CARD_PHONE, installationId)
    fun backofficeNotifications(installationId: String?)                                     = sendEventAutomated(BACKOFFICE_NOTIFICATIONS, installationId)
    fun backofficeNotificationsCard(installationId: String?)                                 = sendEventAutomated(BACKOFFICE_NOTIFICATIONS_CARD, installationId)



    private fun <T, V, G> sendEventAutomated(eventName: String,
                                            installationId: String?,
                                            param1: String,
                                            value1: T,
                                            param2: String,
                                            value2: V,
                                            param3: String,
                                            value3: G) {
        sendEventWithOneLevel(eventName,
            mapOf(INSTALLATION_ID to installationId, param1 to value1, param2 to value2, param3 to value3))
    }

    /**
     * Used only by signUpMethod. Type parameters T, V, G and P let each value keep its own type,
     * and mapOf then widens them to the Map<String, Any?> that sendEventWithOneLevel expects. If a
     * param name repeated an earlier key, installationId included, mapOf would keep the later
     * value and the map would shrink by one entry.
     */
    private fun <T, V, G, P> sendEventAutomated(eventName: String,
                                                    installationId: String?,
                                                    param1: String,
                                                    value1: T,
                                                    param2: String,
                                                    value2: V,
                                                    param3: String,
                                                    value3: G,
                                                    param4: String,
                                                    value4: P) {
        // Entry order in the reported map follows argument order, because mapOf keeps insertion
        // order.
        sendEventWithOneLevel(eventName,
            mapOf(INSTALLATION_ID to installationId, param1 to value1, param2 to value2, param3 to value3,
                param4 to value4))
    }

    /**
     * This two-pair overload is shared by productFotoWatch, searchProductResult,
     * settingsRegionSelect, settingsPushOnOff and transferSettingsPointsSend. Values pass through
     * generically, so an Int or Boolean is stored as such and not as text.
     */
    private fun <T, V> sendEventAutomated(eventName: String,
                                                 installationId: String?,
                                                 param1: String,
                                                 value1: T,
                                                 param2: String,
                                                 value2: V) {
        sendEventWithOneLevel(eventName,
            mapOf(INSTALLATION_ID to installationId, param1 to value1, param2 to value2))
    }

    /**
     * This one-pair overload sits behind every function with a single extra value, appCrash and
     * ordersCardOnlineOffline included. paramVal may be null when T is nullable, as in
     * backofficeReportsMonth.
     */
    private fun <T> sendEventAutomated(eventName: String, installationId: String?, paramName: String, paramVal: T) {
        sendEventWithOneLevel(eventName,
            mapOf(INSTALLATION_ID to installationId, paramName to paramVal))
    }

    /**
     * In this zero-pair overload the map has exactly one entry, so these events differ from each
     * other only by name. With a null id that entry is installationId=null.
     */
    private fun sendEventAutomated(eventName: String, installationId: String?) {
        sendEventWithOneLevel(eventName, mapOf(INSTALLATION_ID to installationId))
    }

    // Events are reported on the main thread after a short delay; reporting errors are ignored.
    private fun sendEventWithoutLevel(eventName: String) {
        Handler(Looper.getMainLooper()).postDelayed({
            try {
                YandexMetrica.reportEvent(eventName)
            } catch (e: Exception) {}
        }, 500)
    }

    /**
     * All sendEventAutomated overloads end here. The method schedules the report and returns at
     * once, so the caller never learns whether reporting succeeded. The lambda captures the map
     * and reads it 500 ms later; the overloads build it with mapOf and keep no other reference to
     * it.
     */
    private fun sendEventWithOneLevel(eventName: String, eventValue: Map<String, Any?>) {
        // A new Handler bound to the main Looper is made per call. The Looper is passed explicitly
        // rather than taken from the current thread, so this works from any calling thread.
        // Reports posted from one thread run in posting order, since each gets a due time no
        // earlier than the one before.
        Handler(Looper.getMainLooper()).postDelayed({
            // The report runs on the main thread, apart from the caller, so an exception escaping
            // reportEvent would surface in the main loop rather than at the call site. Catching it
            // here keeps it from ending the app, and that one event is dropped.
            try {
                // reportEvent receives the event name and the whole map in one call, so all
                // entries built by one public function are reported together as a single event.
                YandexMetrica.reportEvent(eventName, eventValue)
            } catch (e: Exception) {}
        }, 500)
    }
}
