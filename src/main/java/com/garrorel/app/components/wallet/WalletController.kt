/*
 * Shows a wallet screen for a given profile and can hand off to the user profile controller. run
 * opens WALLET_SCREEN, and createScreen answers every tag with one cached screen.
 */
package com.garrorel.app.components.wallet

import com.garrorel.app.components.profile.UserProfileController
import com.garrorel.app.core.BaseController
import com.garrorel.app.core.BaseScreen
import com.garrorel.app.models.data.Profile

class WalletController(val prof: Profile) : BaseController() {

    /**
     * Created on first use and then reused; the profile is set before the screen is returned.
     */
    private val screen by lazy{
        WalletScreen().also{it.profile = prof}
    }

    override fun run() {
        openScreen(WALLET_SCREEN)
    }

    /**
     * An unknown tag also gets the wallet screen, not an error.
     */
    override fun createScreen(screenTag: String): BaseScreen {
        return when (screenTag) {
            WALLET_SCREEN -> screen
            else -> screen
        }
    }

    /**
     * "CONTROLLER_PROFILE" gives a new UserProfileController each call; other tags go to the base
     * class.
     */
    override fun createController(tag: String, data: Map<String, Any>): BaseController {
        return when (tag) {
            "CONTROLLER_PROFILE" -> UserProfileController()

            else -> super.createController(tag, data)
        }
    }

    companion object {
        //Screens
        private const val WALLET_SCREEN = "WALLET_SCREEN"
    }
}
