/*
 * Builds the Retrofit service proxies the app calls, all sharing one OkHttp client (10-second
 * timeouts plus QueryParamInterceptor) and one Gson setup. Services created from the fixed
 * retrofit use the backend.url system property, or the release backend URL if it is unset. The
 * other services come from getMobileEndpointRetrofit, whose base URL has {countryId} filled in
 * from storage or from the system locale. Lazy services are created on first access and then kept.
 * The var services are built at construction and replaced by updateMobileBackend, so callers
 * should read the property each time rather than hold an older proxy.
 */
package com.garrorel.app.backend

import android.content.Context
import com.garrorel.app.CoralApp
import com.garrorel.app.utils.Translater
import com.google.gson.GsonBuilder
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class Backend(val context: Context) {

    companion object {
        const val BACKEND_API_RELEASE = "https://backend.shop-service.example/v1.4/"
        const val BACKEND_API_UPDATE = "http://backend.shop-service.example/v1/"
        const val MOBILE_API_RELEASE = "https://{countryId}.shop-store.example/restApi/"

        const val BACKEND_API_DEBUG = "http://backendtest.shop-service.example/v1.4/"
        const val MOBILE_API_DEBUG = "https://{countryId}.shop-store.example/restApi/"

        /**
         * Used both by Gson and by DateDeserializer; the trailing Z matches a numeric offset such
         * as +0300 after the seconds.
         */
        const val DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ssZ"
    }

    // BACKENDS

    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .addInterceptor(QueryParamInterceptor)
        .build()

    /**
     * Date fields are read through DateDeserializer, so a date string that cannot be parsed
     * becomes null instead of failing the whole response.
     */
    private val gson = GsonBuilder()
        .setDateFormat(DATE_PATTERN)
        .registerTypeAdapter(Date::class.java, DateDeserializer)
        .create()

    /**
     * The base URL comes from the backend.url system property, falling back to the release
     * constant; Retrofit requires it to end in '/'.
     */
    private val retrofit = Retrofit.Builder()
        .addConverterFactory(GsonConverterFactory.create(gson))
        .baseUrl(System.getProperty("backend.url", BACKEND_API_RELEASE))
        .client(client)
        .build()

    // OTHERS RELATED

    val update by lazy { retrofit.create(BackendUpdate::class.java) }


    /**
     * Built eagerly in the constructor, so CoralApp.instance.storage must be available before any
     * Backend is created; each call reads the country current at that moment.
     */
    var mobile : BackendMobile = getMobileEndpointRetrofit().create(BackendMobile::class.java)
    var privacy : BackendPrivacy = getMobileEndpointRetrofit().create(BackendPrivacy::class.java)
    /**
     * Lazy services use the fixed base URL and are never rebuilt when the country changes.
     */
    val auth by lazy { retrofit.create(BackendAuth::class.java) }
    val leads by lazy { retrofit.create(BackendLead::class.java) }
    val structure by lazy { retrofit.create(BackendStructure::class.java) }
    var profile : BackendProfile = retrofit.create(BackendProfile::class.java)
    val static by lazy { retrofit.create(BackendStatic::class.java) }
    val reg by lazy { retrofit.create(BackendReg::class.java) }

    var catalog : BackendCatalog = getMobileEndpointRetrofit().create(BackendCatalog::class.java)
    var cart : BackendCart = getMobileEndpointRetrofit().create(BackendCart::class.java)
    val indexes by lazy { retrofit.create(BackendIndexes::class.java) }
    var offices : BackendOffices = getMobileEndpointRetrofit().create(BackendOffices::class.java)
    var favorites : BackendFavorites = getMobileEndpointRetrofit().create(BackendFavorites::class.java)
    var info : BackendInfo = getMobileEndpointRetrofit().create(BackendInfo::class.java)
    var notifications : BackendNotifications = getMobileEndpointRetrofit().create(BackendNotifications::class.java)
    var orders : BackendOrders = getMobileEndpointRetrofit().create(BackendOrders::class.java)
    var bonuses : BackendBonusesMovement = getMobileEndpointRetrofit().create(BackendBonusesMovement::class.java)
    var files : BackendFiles = getMobileEndpointRetrofit().create(BackendFiles::class.java)
    var transfer : BackendTransfer = getMobileEndpointRetrofit().create(BackendTransfer::class.java)
    var calendar : BackendCalendar = getMobileEndpointRetrofit().create(BackendCalendar::class.java)
    var groupRecipients : BackendGroupRecipients = getMobileEndpointRetrofit().create(BackendGroupRecipients::class.java)
    var avatar : BackendAvatar = getMobileEndpointRetrofit().create(BackendAvatar::class.java)
    var codePassword : BackendCodePassword = getMobileEndpointRetrofit().create(BackendCodePassword::class.java)

    /**
     * Creates a new Retrofit on each call but reuses client and gson, so query parameters,
     * timeouts and date handling match the fixed backend.
     */
    private fun getMobileEndpointRetrofit() : Retrofit {
        var countryId = CoralApp.instance.storage.countryId
        // An empty or whitespace-only stored id falls back to the system locale's country; for
        // example, a de_DE device yields "DE".
        if(countryId.isBlank()) {
            countryId = Translater(context).systemLocale().country // No stored countryId, so use the system locale
        }

        // Every literal {countryId} is replaced with the lowercased code, so "RU" becomes "ru" and
        // the host becomes ru.<domain>.
        return Retrofit.Builder()
            .addConverterFactory(GsonConverterFactory.create(gson))
            .baseUrl(System.getProperty("mobile.url", MOBILE_API_RELEASE).replace("{countryId}", countryId.lowercase(Locale.getDefault()), false)) // lowercase for code, like 'ru' and not 'RU'
            .client(client)
            .build()
    }

    /**
     * Call after the stored countryId changes. Every per-country service is rebuilt for the
     * newly stored country.
     */
    fun updateMobileBackend(locale: Locale) {
        // Each assignment calls getMobileEndpointRetrofit again, which rereads the stored
        // countryId; that id must therefore be saved before this method runs.
        catalog = getMobileEndpointRetrofit().create(BackendCatalog::class.java)
        cart = getMobileEndpointRetrofit().create(BackendCart::class.java)
        favorites = getMobileEndpointRetrofit().create(BackendFavorites::class.java)
        profile = retrofit.create(BackendProfile::class.java)
        info = getMobileEndpointRetrofit().create(BackendInfo::class.java)
        notifications = getMobileEndpointRetrofit().create(BackendNotifications::class.java)
        orders = getMobileEndpointRetrofit().create(BackendOrders::class.java)
        offices = getMobileEndpointRetrofit().create(BackendOffices::class.java)
        bonuses = getMobileEndpointRetrofit().create(BackendBonusesMovement::class.java)
        mobile = getMobileEndpointRetrofit().create(BackendMobile::class.java)
        privacy = getMobileEndpointRetrofit().create(BackendPrivacy::class.java)
        files = getMobileEndpointRetrofit().create(BackendFiles::class.java)
        transfer = getMobileEndpointRetrofit().create(BackendTransfer::class.java)
        calendar = getMobileEndpointRetrofit().create(BackendCalendar::class.java)
        groupRecipients = getMobileEndpointRetrofit().create(BackendGroupRecipients::class.java)
        avatar = getMobileEndpointRetrofit().create(BackendAvatar::class.java)
        codePassword = getMobileEndpointRetrofit().create(BackendCodePassword::class.java)
    }
}
