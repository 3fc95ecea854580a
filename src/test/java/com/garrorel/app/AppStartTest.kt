package com.garrorel.app

import com.garrorel.app.components.regions.RegionScreen
import org.junit.Test

class AppStartTest : AppTest() {
    @Test
    fun freshStartShowsRegionSelection() {
        app = AppRun()
        app.waitFor("the region screen") { app.screen<RegionScreen>() != null }
    }

    @Test
    fun memberLogsInAndReachesTheMainScreen() {
        app = AppRun("Europe" to "RU")
        app.login("1000001", "anna2024")
    }
}
