/*
 * Shows one profile tools screen and turns its navigation events into child controllers. run()
 * subscribes to six event types and then opens the screen. handleEvents handles five of them: it
 * clears the controller manager and starts a controller by a string tag. createController maps
 * those tags, plus web view and support message tags, to concrete controllers and passes the
 * profile to the ones that take it. createScreen always returns the same lazily built screen.
 */
package com.garrorel.app.components.profile.tools

import com.garrorel.app.components.files.FilesController
import com.garrorel.app.components.files.FilesEvents
import com.garrorel.app.components.invite.InviteController
import com.garrorel.app.components.offices.SalesOfficesController
import com.garrorel.app.components.offices.SalesOfficesEvents
import com.garrorel.app.components.profile.UserProfileEvents
import com.garrorel.app.components.reg.RegController
import com.garrorel.app.components.support.SupportController
import com.garrorel.app.components.support.SupportEvents
import com.garrorel.app.components.support.SupportMessageController
import com.garrorel.app.components.web.WebViewController
import com.garrorel.app.core.BaseController
import com.garrorel.app.core.BaseScreen
import com.garrorel.app.core.CoreEvents
import com.garrorel.app.core.events.EventBus
import com.garrorel.app.models.data.Profile

class ProfileToolsController(
    val profile: Profile,
    private val isItemsVisible: Boolean
) : BaseController() {

    /**
     * Built on first access and then reused, so every screen request gets this one instance, made
     * from the profile and flag passed to the constructor.
     */
    private val screen by lazy {
        ProfileToolsScreen(profile, isItemsVisible)
    }

    override fun run() {
        // Subscriptions are registered before openScreen, so handling is in place by the time the
        // screen is shown.
        eventManager.listen(CoreEvents.Error::class.java)
        eventManager.listen(UserProfileEvents.RegistrateNewUser::class.java)
        eventManager.listen(FilesEvents.OpenScreen::class.java)
        eventManager.listen(SupportEvents.OpenInviteScreen::class.java)
        eventManager.listen(SalesOfficesEvents.OpenSalesOffices::class.java)
        eventManager.listen(SupportEvents.OpenSupport::class.java)

        // The tag passed here is the screen's class name, but createScreen ignores its tag, so the
        // value only matters to the base class.
        openScreen(screen.javaClass.name)
    }

    override fun handleEvents(event: EventBus.Event) {
        when (event) {
            is UserProfileEvents.RegistrateNewUser -> {
                // Each branch calls clear() before startController, so the manager is emptied
                // before the new controller starts. The tag strings must match the cases in
                // createController exactly, or they fall through to the base implementation.
                controllerManager.clear()
                controllerManager.startController("CONTROLLER_REG")
            }
            is FilesEvents.OpenScreen -> {
                controllerManager.clear()
                controllerManager.startController("CONTROLLER_FILES")
            }
            is SupportEvents.OpenInviteScreen -> {
                controllerManager.clear()
                controllerManager.startController("CONTROLLER_INVITE")
            }
            is SalesOfficesEvents.OpenSalesOffices -> {
                controllerManager.clear()
                controllerManager.startController("CONTROLLER_SALES_OFFICES")
            }
            is SupportEvents.OpenSupport -> {
                controllerManager.clear()
                controllerManager.startController("CONTROLLER_SUPPORT")
            }
        }
    }

    /**
     * Maps a tag to a new controller. Only the web view case reads data, and any tag not listed
     * here is passed to the base class.
     */
    override fun createController(tag: String, data: Map<String, Any>): BaseController {
        return when (tag) {
            "CONTROLLER_REG" -> {
                RegController().apply {
                    // The profile is set after construction through apply, not through a
                    // constructor argument.
                    hostProfile = profile
                }
            }
            "CONTROLLER_WEB_VIEW" -> {
                // Each value is cast as a nullable String, so a missing key becomes null. A value
                // of another type, such as an Int under "version", would throw ClassCastException.
                WebViewController(
                    data["url"] as String?,
                    data["screenTitle"] as String?,
                    data["text"] as String?,
                    data["version"] as String?,
                    data["args"] as String?
                )
            }
            "CONTROLLER_SUPPORT" -> {
                SupportController()
            }
            "CONTROLLER_SUPPORT_MESSAGE" -> {
                SupportMessageController()
            }
            "CONTROLLER_INVITE" -> {
                // The invite controller gets the same profile this controller was created with.
                InviteController(profile)
            }
            "CONTROLLER_SALES_OFFICES" -> {
                SalesOfficesController()
            }
            "CONTROLLER_FILES" -> {
                FilesController()
            }
            else -> super.createController(tag, data)
        }
    }

    /**
     * screenTag is ignored, so openScreen with any tag shows the lazily built tools screen.
     */
    override fun createScreen(screenTag: String): BaseScreen {
        return screen
    }

}
