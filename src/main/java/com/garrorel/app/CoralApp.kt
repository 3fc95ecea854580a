/*
 * Sets up process-wide state when the app starts, then reacts to two bus events for the rest of
 * the process. onCreate publishes the app through the companion object, prepares date-time
 * support, three analytics SDKs and a crash handler, and applies the locale. It then builds every
 * feature component from a piece of the lazily created backend plus the shared storage. Later, one
 * bus listener copies text to the clipboard, and the other rebuilds the mobile backend for a
 * received region and hands the new backend pieces to the components that hold them. The resource
 * helpers reapply the locale before each lookup.
 */
package com.garrorel.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.telephony.TelephonyManager
import android.util.Log
import android.widget.Toast
import androidx.multidex.MultiDex
import androidx.multidex.MultiDexApplication
import com.amplitude.api.Amplitude
import com.garrorel.app.backend.Backend
import com.garrorel.app.components.auth.AuthComponent
import com.garrorel.app.components.bonuses.BonusesMovementComponent
import com.garrorel.app.components.catalog.CatalogComponent
import com.garrorel.app.components.catalog.cart.CartComponent
import com.garrorel.app.components.dictionary.DictionaryComponent
import com.garrorel.app.components.favorites.FavoritesComponent
import com.garrorel.app.components.feature.FeatureComponent
import com.garrorel.app.components.indexes.IndexesComponent
import com.garrorel.app.components.lead.LeadComponent
import com.garrorel.app.components.notifications.NotificationsComponent
import com.garrorel.app.components.offices.SalesOfficesComponent
import com.garrorel.app.components.orders.OrdersComponent
import com.garrorel.app.components.profile.UserProfileComponent
import com.garrorel.app.components.recipients.GroupRecipientsComponent
import com.garrorel.app.components.reg.RegComponent
import com.garrorel.app.components.regions.RegionComponent
import com.garrorel.app.components.regions.RegionEvents
import com.garrorel.app.components.settings.SettingsComponent
import com.garrorel.app.components.settings.codePassword.CodePasswordComponent
import com.garrorel.app.components.settings.language.LanguagesComponent
import com.garrorel.app.components.settings.notifications.NotificationsSettingsComponent
import com.garrorel.app.components.settings.password.PasswordComponent
import com.garrorel.app.components.settings.personalData.PersonalDataComponent
import com.garrorel.app.components.structure.StructureComponent
import com.garrorel.app.components.support.SupportComponent
import com.garrorel.app.components.wallet.WalletProfileComponent
import com.garrorel.app.core.CoreEvents
import com.garrorel.app.core.events.EventBus
import com.garrorel.app.utils.AppStorage
import com.garrorel.app.utils.Translater
import com.flurry.android.FlurryAgent
import com.flurry.android.FlurryPerformance
import com.jakewharton.threetenabp.AndroidThreeTen
import com.yandex.metrica.YandexMetrica
import com.yandex.metrica.YandexMetricaConfig
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale
import kotlin.system.exitProcess

class CoralApp : MultiDexApplication() {

    /**
     * Each lateinit component is assigned only in onCreate, so reading one earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var dictionaryComponent: DictionaryComponent
    private lateinit var languagesComponent: LanguagesComponent
    private lateinit var regionComponent: RegionComponent
    private lateinit var supportComponent: SupportComponent
    private lateinit var officesComponent: SalesOfficesComponent
    private lateinit var catalogComponent: CatalogComponent
    private lateinit var favoritesComponent: FavoritesComponent
    private lateinit var cartComponent: CartComponent
    private lateinit var notificationsSettingsComponent: NotificationsSettingsComponent
    private lateinit var personalDataComponent: PersonalDataComponent
    private lateinit var passwordComponent: PasswordComponent
    private lateinit var settingsComponent: SettingsComponent
    private lateinit var featureComponent: FeatureComponent
    private lateinit var authComponent: AuthComponent
    private lateinit var regComponent: RegComponent
    private lateinit var userProfileComponent: UserProfileComponent
    private lateinit var notificationsComponent: NotificationsComponent
    private lateinit var ordersComponent: OrdersComponent
    private lateinit var walletProfileComponent: WalletProfileComponent
    private lateinit var leadComponent: LeadComponent
    private lateinit var bonusesMovementComponent: BonusesMovementComponent
    private lateinit var structureComponent: StructureComponent
    private lateinit var indexesComponent: IndexesComponent
    private lateinit var groupRecipientsComponent: GroupRecipientsComponent
    private lateinit var codePasswordComponent: CodePasswordComponent

    /**
     * Created on first access from the private preferences file "Base". Kotlin's default lazy is
     * synchronized, so all threads share one AppStorage.
     */
    val storage: AppStorage by lazy {
        val pref =
            applicationContext.getSharedPreferences("Base", Context.MODE_PRIVATE)

        AppStorage(pref)
    }

    /**
     * Components copy references out of this object when they are built. After updateMobileBackend
     * those copies go stale unless the region listener below replaces them.
     */
    val backend: Backend by lazy { Backend(applicationContext) }

    private val telephonyManager by lazy { applicationContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager }
    /**
     * Used only by the clipboard listener registered in onCreate.
     */
    private val clipboardManager by lazy { applicationContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager }

    override fun onCreate() {
        super.onCreate()
        // Assigned before updateLocale and the component constructors, so code that reaches
        // CoralApp.instance or CoralApp.context from there finds them set.
        instance = this
        context = applicationContext
        AndroidThreeTen.init(this)
        // AppMetrica is activated before the crash handler is installed, because that handler
        // reports through YandexMetrica.
        initAppMetrics()

        // Installed before any component is built, so a crash inside a constructor below also
        // reaches the error screen.
        setExceptionHandler()

        instance.updateLocale()

        FlurryInit()

        AmplitudeInit()

        // The first use of backend and storage here creates both lazy values.
        authComponent = AuthComponent(backend.auth, storage)
        userProfileComponent = UserProfileComponent(
            backend.profile,
            backend.info,
            backend.avatar,
            storage
        )
        leadComponent = LeadComponent(backend.leads, storage)
        structureComponent = StructureComponent(backend.structure, storage)
        regComponent = RegComponent(backend.reg, storage)
        dictionaryComponent = DictionaryComponent(backend.static, storage)
        // Region and support get backend::mobile, a reference they can evaluate later, rather than
        // a fixed backend object. This is why neither appears in the region listener.
        regionComponent = RegionComponent(backend::mobile, storage)
        supportComponent = SupportComponent(backend::mobile, storage)
        indexesComponent = IndexesComponent(backend.indexes, storage)
        // Offices gets no storage, only its backend piece.
        officesComponent = SalesOfficesComponent(backend.offices)
        cartComponent = CartComponent(backend.cart, storage)
        favoritesComponent = FavoritesComponent(backend.favorites, storage)
        catalogComponent = CatalogComponent(backend.catalog, storage, applicationContext)
        notificationsSettingsComponent =
            NotificationsSettingsComponent(backend.notifications, storage)
        personalDataComponent = PersonalDataComponent(backend.info, storage)
        passwordComponent = PasswordComponent(backend.info, storage)
        languagesComponent = LanguagesComponent(backend.info, storage)
        settingsComponent = SettingsComponent(backend.info, storage)
        featureComponent = FeatureComponent(backend.info, storage)
        notificationsComponent = NotificationsComponent(backend.notifications, storage)
        ordersComponent = OrdersComponent(backend.orders, storage)
        // Wallet depends only on storage, so a region change leaves it untouched.
        walletProfileComponent = WalletProfileComponent(storage)
        bonusesMovementComponent = BonusesMovementComponent(backend.bonuses, storage)
        groupRecipientsComponent = GroupRecipientsComponent(backend.groupRecipients, storage)
        codePasswordComponent = CodePasswordComponent(backend.codePassword, storage)

        // The listener is registered for CopyToClipboard. The when also checks the type, so any
        // other event delivered here is ignored.
        EventBus.listen(
            CoreEvents.CopyToClipboard::class.java
        ) {
            when (it) {
                is CoreEvents.CopyToClipboard -> {
                    clipboardManager.setPrimaryClip(
                        ClipData.newPlainText("", it.text)
                    )
                    // The confirmation text comes from R.string.copied and is resolved at the
                    // moment of the copy, in whatever locale is current.
                    Toast.makeText(
                        applicationContext,
                        getString(R.string.copied),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }

        // Switching the region rebuilds the mobile backend, so the dependent components get fresh backends
        EventBus.listen(
            RegionEvents.RegionReceived::class.java
        ) {
            when (it) {
                is RegionEvents.RegionReceived -> {
                    // For example, a region with langId "en" and countryId "US" gives the locale
                    // en_US.
                    val locale = Locale(it.region.langId, it.region.countryId)
                    backend.updateMobileBackend(locale)
                    // These assignments must follow updateMobileBackend so they read the rebuilt
                    // pieces. Components missing from this list, such as auth, reg, leads or
                    // notifications, keep the objects from onCreate.
                    catalogComponent.backend = backend.catalog
                    favoritesComponent.backend = backend.favorites
                    cartComponent.backend = backend.cart
                    userProfileComponent.backend = backend.profile
                    userProfileComponent.infoBackend = backend.info
                    userProfileComponent.avatarBackend = backend.avatar
                    ordersComponent.backend = backend.orders
                    officesComponent.backend = backend.offices
                    codePasswordComponent.backendCodePassword = backend.codePassword
                }
            }
        }
    }

    /**
     * Sets up the shared Amplitude instance with foreground tracking tied to this Application,
     * session events and verbose logging, then sends one event with two properties. If building
     * the JSON throws, the error is printed and the event is still logged with whatever properties
     * were added before the failure.
     */
    private fun AmplitudeInit() {
        val apiKey: String = "YOUR_AMPLITUDE_API_KEY"

        val amplitude = Amplitude.getInstance()
            .initialize(applicationContext, apiKey)
            .enableForegroundTracking(this)
            .trackSessionEvents(true)
            .setLogLevel(Log.VERBOSE)

        val event = JSONObject()
        try {
            event.put("Android Amplitude", 10).put("property", "value")
        } catch (exception: JSONException) {
            System.err.println("Invalid JSON")
            exception.printStackTrace()
        }

        amplitude.logEvent("Event Example", event)

    }

    /**
     * Starts Flurry for this Application. The settings keep the data-sale opt-out off, capture
     * uncaught exceptions, count background sessions in metrics, log verbosely and collect all
     * performance metrics.
     */
    private fun FlurryInit() {
        FlurryAgent.Builder()
            .withDataSaleOptOut(false)
            .withCaptureUncaughtExceptions(true)
            .withIncludeBackgroundSessionsInMetrics(true)
            .withLogLevel(Log.VERBOSE)
            .withPerformanceMetrics(FlurryPerformance.ALL)
            .build(this, "YOUR_FLURRY_API_KEY")
    }

    /**
     * On any uncaught exception, the handler reports the crash twice: once through YandexMetrics
     * with the stored device IMEI, and once to AppMetrica. It then opens ErrorActivity and ends
     * the process with exit code 2, so no code keeps running on the failed state.
     */
    private fun setExceptionHandler() {
        Thread.setDefaultUncaughtExceptionHandler { thread, th ->
            YandexMetrics.appCrash(storage.deviceImei)
            YandexMetrica.reportUnhandledException(th)
            val intent = Intent(this, ErrorActivity::class.java)
            // NEW_TASK is required when an activity is started from a non-activity context.
            // CLEAR_TASK removes the activities already in that task, so the error screen starts
            // on its own.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)

            startActivity(intent)
            exitProcess(2)
        }
    }

    private fun initAppMetrics() {
        // Создание конфигурационного объекта библиотеки.
        val config = YandexMetricaConfig.newConfigBuilder("YOUR_APPMETRICA_API_KEY")
            .build()
        // Инициализация AppMetrica SDK.
        YandexMetrica.activate(applicationContext, config)
        // Отслеживание активности пользователей.
        YandexMetrica.enableActivityAutoTracking(this)
    }

    /**
     * Runs before onCreate, so secondary dex files are installed before any class in them is
     * loaded.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        MultiDex.install(this)
    }

    /**
     * Applies the current locale, turns the resource name into an id, and reads the string. An
     * unknown name makes getIdentifier return 0, getString(0) then throws
     * Resources.NotFoundException, and the catch returns "".
     */
    fun getResourceString(id: String): String {
        val translater = Translater(baseContext)
        translater.setLocale()
        return try {
            val resString = resources.getIdentifier(id, "string", packageName)
            resources.getString(resString)
        } catch (t: Throwable) {
            ""
        }
    }

    /**
     * Takes a numeric array id directly, with no name lookup. Any failure, such as a missing
     * array, returns an empty list.
     */
    fun getResourceStringList(id: Int): List<String> {
        val translater = Translater(baseContext)
        translater.setLocale()
        return try {
            resources.getStringArray(id).toList()
        } catch (t: Throwable) {
            listOf()
        }
    }

    /**
     * Returns the identifier that getIdentifier finds for the colour name, so callers still have
     * to resolve it to a colour. An unknown name yields 0. The colorPrimaryDark identifier is kept
     * only if the lookup itself throws.
     */
    fun getResourceColor(id: String): Int {
        val translater = Translater(baseContext)
        translater.setLocale()
        var color = R.color.colorPrimaryDark
        try {
            color = resources.getIdentifier(id, "color", packageName)
        } catch (t: Throwable) {
        }
        return color
    }

    /**
     * onCreate calls this, and each resource helper does the same Translater step before reading
     * resources.
     */
    fun updateLocale() {
        val translater = Translater(baseContext)
        translater.setLocale()
    }

    /**
     * Both fields are set in onCreate and are never reset. context holds the applicationContext,
     * not the Application itself.
     */
    companion object {
        lateinit var instance: CoralApp
        lateinit var context: Context

    }
}
