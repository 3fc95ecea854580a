package com.garrorel.app

import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import androidx.fragment.app.Fragment
import com.garrorel.app.components.auth.AuthScreen
import com.garrorel.app.components.main.MainScreen
import com.garrorel.app.components.profile.UserProfileFragment
import com.garrorel.app.backend.Backend
import com.garrorel.app.core.events.EventBus
import com.garrorel.app.stubs.server.StandInServer
import com.garrorel.app.stubs.server.obj
import com.garrorel.app.stubs.server.str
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
    // a server a failed start left running is stopped first: it holds the port
    val server: StandInServer = StandInServer(port).also { running?.stop(); running = it }.start()
    val storage = (RuntimeEnvironment.getApplication() as CoralApp).storage

    init {
        // Android hands a bound connection the service's component name and binder; Robolectric
        // needs to be told them.
        val app = RuntimeEnvironment.getApplication()
        val service = Robolectric.buildService(CoralLocationService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, CoralLocationService::class.java), service.onBind(Intent()))
    }

    init {
        UserProfileFragment.isBackOfficeMenu = false // a new process starts in shop mode
        if (region != null) {
            // what the region screen stores on a tap on a language before restartApp() ends the
            // process; the new process builds its backend for the stored country
            storage.continentId = region.first
            storage.countryId = region.second
            storage.localeId = language
            storage.langId = language
            storage.preferences.edit().putString("REGION_SUPPORT_PHONE",
                server.seed.obj("regions").obj(region.first).obj(region.second.lowercase()).str("PHONE")).commit()
            resetEventBus()
            val app = RuntimeEnvironment.getApplication() as CoralApp
            reset(CoralApp::class.java.getDeclaredField("backend\$delegate").apply { isAccessible = true }.get(app) as Lazy<*>) {
                Backend(app.applicationContext)
            }
            app.onCreate()
        }
    }

    private val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setComponent(ComponentName(RuntimeEnvironment.getApplication(), MainActivity::class.java))
    private var controller = Robolectric.buildActivity(MainActivity::class.java, launcher)
        .create().start().postCreate(null).resume().visible()
    var activity: MainActivity = controller.get()
        private set

    /**
     * What Android does when it ended the app's process in the background and the user comes back:
     * a new process (a new event bus, the app created again) whose activity gets the saved state.
     */
    fun restoreProcess() {
        val state = Bundle()
        controller.pause().saveInstanceState(state).stop()
        resetEventBus()
        (RuntimeEnvironment.getApplication() as CoralApp).onCreate()
        controller = Robolectric.buildActivity(MainActivity::class.java, launcher)
            .create(state).start().postCreate(state).resume().visible()
        activity = controller.get()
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
        settle()
    }

    /** Runs the main looper until the app has sent no call for a second, as a user waits for a screen to fill. */
    fun settle() {
        var count = -1
        var since = System.currentTimeMillis()
        waitFor("the app to settle", 20) {
            if (server.requests.size != count) { count = server.requests.size; since = System.currentTimeMillis() }
            System.currentTimeMillis() - since > 1000
        }
    }

    /** The activity's fragments and, under each, the fragments it holds, at every depth. */
    fun fragments(): List<Fragment> {
        fun under(f: Fragment): List<Fragment> = listOf(f) + f.childFragmentManager.fragments.flatMap { under(it) }
        return activity.supportFragmentManager.fragments.flatMap { under(it) }
    }

    inline fun <reified T : Fragment> screen(): T? = fragments().filterIsInstance<T>().lastOrNull()

    fun stop() {
        // the user leaves the app: its screens stop their timers (the promo slider's would go on
        // turning, with a full GC a turn, through the next tests)
        runCatching { controller.pause() }
        server.stop()
        pointAppAtServer()
        resetEventBus()
    }

    companion object {
        private val port: Int by lazy { ServerSocket(0).use { it.localPort } }
        private var running: StandInServer? = null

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
        val thread = lazyOf("handlerThread\$delegate")
        reset(thread) { HandlerThread("EventThread") }
        reset(lazyOf("eventThread\$delegate")) { Handler((thread.value as HandlerThread).looper) }
        (EventBus::class.java.getDeclaredField("listenerMap").apply { isAccessible = true }.get(EventBus) as MutableMap<*, *>).clear()
    }


    /** Makes [lazy] compute its value again, with [initializer], on its next use. */
    private fun reset(lazy: Lazy<*>, initializer: () -> Any) {
        lazy.javaClass.getDeclaredField("initializer").apply { isAccessible = true }.set(lazy, initializer)
        lazy.javaClass.getDeclaredField("_value").apply { isAccessible = true }
            .set(lazy, Class.forName("kotlin.UNINITIALIZED_VALUE").getField("INSTANCE").get(null))
    }
}

/** Turns System.exit (the crash handler's, restartApp()'s) into a SecurityException, recording the status. */
class NoExit : SecurityManager() {
    val exits: MutableList<Int> = java.util.Collections.synchronizedList(ArrayList())
    override fun checkPermission(perm: java.security.Permission) {}
    override fun checkExit(status: Int) {
        // surefire's own exit, once the tests have run, goes through
        if (Thread.currentThread().stackTrace.any { it.className.startsWith("org.apache.maven.surefire.") }) return
        exits += status
        throw SecurityException("exit $status")
    }
}

/** A test of the app as it joins itself: [app] is started by the test, stopped after it. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var app: AppRun

    @After
    fun stopApp() {
        // a timer a test's screen left running may still reach the app's exitProcess
        System.setSecurityManager(NoExit())
        if (::app.isInitialized) app.stop()
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun pointAppAtServer() = AppRun.pointAppAtServer()

        /**
         * Retrofit 2.9 picks its platform once, by the VM's name: as on a device (Dalvik), its
         * callbacks then run on the main thread. Done before the first app of the sandbox builds
         * its backend; OkHttp reads the same name, so it is restored at once.
         */
        @JvmStatic
        @BeforeClass
        fun retrofitAsOnADevice() {
            val vm = System.getProperty("java.vm.name")
            System.setProperty("java.vm.name", "Dalvik")
            try { Class.forName("retrofit2.Platform", true, AppTest::class.java.classLoader) } finally { System.setProperty("java.vm.name", vm) }
        }
    }
}
