package com.garrorel.app

import android.content.ComponentName
import android.content.Intent
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import androidx.fragment.app.Fragment
import com.garrorel.app.components.auth.AuthScreen
import com.garrorel.app.components.main.MainScreen
import com.garrorel.app.components.regions.RegionEvents
import com.garrorel.app.components.regions.contracts.Region
import com.garrorel.app.core.events.EventBus
import com.garrorel.app.stubs.server.StandInServer
import com.garrorel.app.utils.service.CoralLocationService
import org.junit.After
import org.junit.Assert.fail
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.ServerSocket
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the stand-in server, then the app as Android does: MainActivity from its launcher intent.
 * With [region] (continent to country code, e.g. "Europe" to "RU") the app starts as it does after
 * the user chose that region and language on the region screen (which restarts the app).
 */
class AppRun(region: Pair<String, String>? = null, language: String = "en") {
    val server: StandInServer = StandInServer(port).start()
    val storage = (RuntimeEnvironment.getApplication() as CoralApp).storage

    init {
        // Android hands a bound connection the service's component name and binder; Robolectric
        // needs to be told them.
        val app = RuntimeEnvironment.getApplication()
        val service = Robolectric.buildService(CoralLocationService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, CoralLocationService::class.java), service.onBind(Intent()))
    }

    private val controller = Robolectric.buildActivity(
        MainActivity::class.java,
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setComponent(ComponentName(RuntimeEnvironment.getApplication(), MainActivity::class.java))
    ).create()
    val activity: MainActivity = controller.get()

    init {
        if (region != null) {
            // what the region screen does on a tap on a language, before it restarts the app;
            // dispatched before onPostCreate asks whether a region is set
            storage.localeId = language
            storage.langId = language
            EventBus.dispatch(RegionEvents.SaveRegion(Region(region.first, region.second, language, "")))
        }
        controller.start().postCreate(null).resume().visible()
    }

    /** Runs the main looper until [done] holds (the app's calls go to the server on OkHttp's threads). */
    fun waitFor(what: String, seconds: Int = 10, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
        fail("timed out waiting for $what; showing ${fragments().map { it.javaClass.simpleName }}; server: ${server.requests.takeLast(8)}")
    }

    /** Logs in on the login screen as a member of the server's seed, and waits for the main screen. */
    fun login(cc: String, password: String) {
        waitFor("the login screen") { screen<AuthScreen>()?.view != null }
        val view = screen<AuthScreen>()!!.requireView()
        view.findViewById<EditText>(R.id.etCc).setText(cc)
        view.findViewById<EditText>(R.id.password).setText(password)
        view.findViewById<Button>(R.id.login).performClick()
        waitFor("the main screen") { screen<MainScreen>()?.view != null }
    }

    fun fragments(): List<Fragment> = activity.supportFragmentManager.fragments.flatMap { listOf(it) + it.childFragmentManager.fragments }

    inline fun <reified T : Fragment> screen(): T? = fragments().filterIsInstance<T>().lastOrNull()

    fun stop() {
        server.stop()
        pointAppAtServer()
        resetEventBus()
    }

    companion object {
        private val port: Int by lazy { ServerSocket(0).use { it.localPort } }

        /** The app reads the server's URLs when Robolectric creates it, before each test. */
        fun pointAppAtServer() {
            System.setProperty("backend.url", "http://127.0.0.1:$port/b/")
            System.setProperty("mobile.url", "http://127.0.0.1:$port/m/{countryId}/")
        }
    }

    /**
     * Robolectric gives each test a new Application but keeps Kotlin objects: the app's EventBus
     * would keep the last test's listeners and its started thread, which cannot start twice.
     */
    private fun resetEventBus() {
        EventBus.quit()
        fun lazyOf(name: String) = EventBus::class.java.getDeclaredField(name).apply { isAccessible = true }.get(EventBus) as Lazy<*>
        fun reset(lazy: Lazy<*>, initializer: () -> Any) {
            lazy.javaClass.getDeclaredField("initializer").apply { isAccessible = true }.set(lazy, initializer)
            lazy.javaClass.getDeclaredField("_value").apply { isAccessible = true }
                .set(lazy, Class.forName("kotlin.UNINITIALIZED_VALUE").getField("INSTANCE").get(null))
        }
        val thread = lazyOf("handlerThread\$delegate")
        reset(thread) { HandlerThread("EventThread") }
        reset(lazyOf("eventThread\$delegate")) { Handler((thread.value as HandlerThread).looper) }
        (EventBus::class.java.getDeclaredField("listenerMap").apply { isAccessible = true }.get(EventBus) as MutableMap<*, *>).clear()
    }

}

/** A test of the app as it joins itself: [app] is started by the test, stopped after it. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var app: AppRun

    @After
    fun stopApp() {
        if (::app.isInitialized) app.stop()
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun pointAppAtServer() = AppRun.pointAppAtServer()
    }
}
