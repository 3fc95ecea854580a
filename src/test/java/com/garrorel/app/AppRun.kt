package com.garrorel.app

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.fragment.app.Fragment
import com.garrorel.app.stubs.server.StandInServer
import com.garrorel.app.utils.service.CoralLocationService
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts the stand-in server, then the app as Android does: MainActivity from its launcher intent. */
class AppRun {
    val server: StandInServer = StandInServer().start()

    init {
        // Android hands a bound connection the service's component name and binder; Robolectric
        // needs to be told them.
        val app = RuntimeEnvironment.getApplication()
        val service = Robolectric.buildService(CoralLocationService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, CoralLocationService::class.java), service.onBind(Intent()))
    }

    val activity: MainActivity = Robolectric.buildActivity(
        MainActivity::class.java,
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setComponent(ComponentName(RuntimeEnvironment.getApplication(), MainActivity::class.java))
    ).setup().get()

    /** Runs the main looper until [done] holds (the app's calls go to the server on OkHttp's threads). */
    fun waitFor(what: String, seconds: Int = 10, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
        fail("timed out waiting for $what")
    }

    fun fragments(): List<Fragment> = activity.supportFragmentManager.fragments.flatMap { listOf(it) + it.childFragmentManager.fragments }

    inline fun <reified T : Fragment> screen(): T? = fragments().filterIsInstance<T>().lastOrNull()

    fun stop() = server.stop()
}
