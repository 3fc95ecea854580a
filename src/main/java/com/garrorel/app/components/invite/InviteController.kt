/*
 * Opens a single InvitePage for the profile given at construction, handing it the shared storage,
 * and ignores every bus event.
 */
package com.garrorel.app.components.invite

import com.garrorel.app.core.BaseController
import com.garrorel.app.core.BaseScreen
import com.garrorel.app.core.events.EventBus
import com.garrorel.app.models.data.Profile

class InviteController(val profile: Profile) : BaseController() {

    override fun run() {
        openScreen("")
    }

    override fun createScreen(screenTag: String): BaseScreen = InvitePage(storage).apply { this.profile = this@InviteController.profile }

    override fun handleEvents(event: EventBus.Event) {}
}
