/*
 * Opens a profile-structure screen for one profile; the lazily built screen receives the profile
 * before first use and is returned for every requested tag.
 */
package com.garrorel.app.components.profile.structure

import com.garrorel.app.core.BaseController
import com.garrorel.app.core.BaseScreen
import com.garrorel.app.models.data.Profile

class ProfileStructureController(profile: Profile) : BaseController() {

    private val screen by lazy {
        ProfileStructureScreen().apply { profileInStructure = profile }
    }

    override fun run() {
        openScreen(screen.javaClass.name)
    }

    override fun createScreen(screenTag: String): BaseScreen {
        return screen
    }

}
