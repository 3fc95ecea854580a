package com.garrorel.app

import com.garrorel.app.components.regions.RegionScreen
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val app = AppRun()

    @After
    fun tearDown() = app.stop()

    @Test
    fun freshStartShowsRegionSelection() {
        app.waitFor("the region screen") { app.screen<RegionScreen>() != null }
    }
}
