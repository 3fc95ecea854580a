/*
 * Starts the app in Robolectric through AppRun and checks which screen appears on a first launch,
 * after a process restore, and after a member logs in. Each test sets app so the base class can
 * stop it afterwards.
 */
package com.garrorel.app

import androidx.recyclerview.widget.RecyclerView
import com.garrorel.app.components.catalog.CatalogCategoriesPage
import com.garrorel.app.components.regions.RegionScreen
import org.junit.Test

class AppStartTest : AppTest() {
    @Test
    fun freshStartShowsRegionSelection() {
        app = AppRun()
        app.waitFor("the region screen") { app.screen<RegionScreen>() != null }
    }

    @Test
    fun regionScreenComesBackWhenAndroidRestoresTheEndedProcess() {
        app = AppRun()
        app.waitFor("the region screen") { app.screen<RegionScreen>() != null }
        app.restoreProcess()
        // Waiting for continent rows, rather than only for the screen, checks that the restored
        // screen loads its list again.
        app.waitFor("the continents") { (app.screen<RegionScreen>()?.view?.findViewById<RecyclerView>(R.id.recycler)?.adapter?.itemCount ?: 0) > 0 }
    }

    @Test
    fun memberLogsInAndReachesTheMainScreen() {
        // With a region already stored, the app opens on the login screen that login waits for.
        app = AppRun("Europe" to "RU")
        app.login("1000001", "anna2024")
        // Android ends the process in the background; the member comes back to the catalog
        app.restoreProcess()
        app.waitFor("the catalog") { app.screen<CatalogCategoriesPage>()?.view != null }
    }
}
