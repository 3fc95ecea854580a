/*
 * Serves as the parent controller for the user profile area. run subscribes to navigation, profile
 * and code-password events, starts an initial child and dispatches the profile page to the main
 * screen. handleEvents then turns each event into start, stop or clear calls on controllerManager.
 * createController maps each tag constant to a concrete child controller and hands it the current
 * profile and, for the shop and tools screens, isItemsVisible. Those two fields are the state
 * shared between event handling and controller creation, so they must be updated before the
 * matching start call.
 */
package com.garrorel.app.components.profile

import com.garrorel.app.components.bonusRequest.BonusRequestController
import com.garrorel.app.components.bonusRequest.BonusRequestEvents
import com.garrorel.app.components.bonuses.BonusesMovementController
import com.garrorel.app.components.bonuses.BonusesMovementEvents
import com.garrorel.app.components.calendar.CalendarController
import com.garrorel.app.components.calendar.CalendarEvents
import com.garrorel.app.components.main.MainEvents
import com.garrorel.app.components.notifications.NotificationsController
import com.garrorel.app.components.profile.shop.ProfileShopController
import com.garrorel.app.components.profile.structure.ProfileStructureController
import com.garrorel.app.components.profile.tools.ProfileToolsController
import com.garrorel.app.components.recipients.GroupRecipientsController
import com.garrorel.app.components.regions.RegionController
import com.garrorel.app.components.regions.RegionEvents
import com.garrorel.app.components.settings.SettingsController
import com.garrorel.app.components.settings.SettingsEvents
import com.garrorel.app.components.settings.codePassword.CodePasswordController
import com.garrorel.app.components.settings.codePassword.CodePasswordEvents
import com.garrorel.app.components.settings.codePasswordSettings.CodePasswordSettingsController
import com.garrorel.app.components.settings.codePasswordSettings.CodePasswordType
import com.garrorel.app.components.transfer.TransferController
import com.garrorel.app.components.transfer.TransferEvents
import com.garrorel.app.components.wallet.WalletController
import com.garrorel.app.components.web.WebEvents
import com.garrorel.app.components.web.WebViewController
import com.garrorel.app.core.BaseController
import com.garrorel.app.core.events.EventBus.Event
import com.garrorel.app.models.data.Profile

class UserProfileController : BaseController() {

    /**
     * Passed to the ProfileShopController and ProfileToolsController constructors. It starts out
     * false and changes only when an ItemPressed event for one of those two tags arrives.
     */
    private var isItemsVisible: Boolean = false

    private val profilePage: UserProfilePage by lazy { UserProfilePage() }

    /**
     * Holds the empty profile until a ProfileReceived or InfoUpdated event replaces it. Each child
     * gets whatever value this holds when createController runs, so a screen opened before the
     * profile arrives is built with the empty one.
     */
    private var profile = Profile.empty()

    /**
     * Registers each event class that handleEvents branches on, then starts an initial child and
     * asks the main screen to show profilePage.
     */
    override fun run() {
        eventManager.listen(CalendarEvents.OpenScreen::class.java)
        eventManager.listen(TransferEvents.OpenScreen::class.java)
        eventManager.listen(SettingsEvents.OpenSettings::class.java)
        eventManager.listen(SettingsEvents.ItemPressed::class.java)
        eventManager.listen(UserProfileEvents.ProfileReceived::class.java)
        eventManager.listen(UserProfileEvents.InfoUpdated::class.java)
        eventManager.listen(UserProfileEvents.CoralWallet::class.java)
        eventManager.listen(BonusesMovementEvents.OpenBonusMovementScreen::class.java)
        eventManager.listen(BonusRequestEvents.OpenScreen::class.java)
        eventManager.listen(WebEvents.OpenCalendarScreen::class.java)
        eventManager.listen(WebEvents.OpenNewsScreen::class.java)
        eventManager.listen(RegionEvents.OpenRegionScreen::class.java)
        eventManager.listen(UserProfileEvents.SetCodePassword::class.java)
        eventManager.listen(UserProfileEvents.RightCodePassword::class.java)
        eventManager.listen(UserProfileEvents.ItemPressed::class.java)
        eventManager.listen(UserProfileEvents.StopController::class.java)
        eventManager.listen(CodePasswordEvents.CodePasswordReceived::class.java)

        controllerManager.startController("")
        eventManager.dispatch(MainEvents.OpenPage(this, profilePage))
    }

    /**
     * Builds the child for a tag, and unknown tags fall through to the base implementation. Values
     * read from data are cast without checks, so callers must supply "type" for the code-password
     * screen and both name strings for group recipients. The web-view keys use nullable casts and
     * may be absent, as the handlers below pass only url and screenTitle.
     */
    override fun createController(tag: String, data: Map<String, Any>): BaseController {
        return when (tag) {
            CONTROLLER_SETTINGS ->
                SettingsController(profile)
            CONTROLLER_SETTINGS_CODE_PASSWORD ->
                CodePasswordSettingsController(CodePasswordType.CORAL_WALLET)
            CONTROLLER_CODE_PASSWORD ->
                CodePasswordController(type = data["type"] as CodePasswordType)
            CONTROLLER_PROFILE_STRUCTURE ->
                ProfileStructureController(profile)
            CONTROLLER_PROFILE_SHOP ->
                ProfileShopController(profile, isItemsVisible)
            CONTROLLER_PROFILE_TOOLS ->
                ProfileToolsController(profile, isItemsVisible)
            CONTROLLER_WALLET ->
                WalletController(profile)
            CONTROLLER_TRANSFER ->
                TransferController()
            CONTROLLER_CALENDAR ->
                CalendarController()
            CONTROLLER_WEB_VIEW ->
                WebViewController(data["url"] as String?, data["screenTitle"] as String?,
                    data["text"] as String?, data["version"] as String?, data["args"] as String?)
            CONTROLLER_REGIONS ->
                RegionController().apply { inSettings = true }
            CONTROLLER_NOTIFICATIONS ->
                NotificationsController()
            CONTROLLER_BONUSES_REQUEST ->
                BonusRequestController()
            CONTROLLER_GROUP_RECIPIENTS ->
                GroupRecipientsController(
                    data["userName"] as String,
                    data["userLastName"] as String
                )
            CONTROLLER_BONUSES_MOVEMENT ->
                BonusesMovementController()
            else -> super.createController(tag, data)
        }
    }

    /**
     * Events that match no branch are ignored, since the when has no else.
     */
    override fun handleEvents(event: Event) {
        when (event) {
            is UserProfileEvents.StopController ->
                controllerManager.stopController(event.controllerName)
            is RegionEvents.OpenRegionScreen -> {
                controllerManager.startController(CONTROLLER_REGIONS)
            }
            is UserProfileEvents.ProfileReceived -> {
                // Both profile events only replace the stored value and restart nothing, so only
                // children created afterwards receive the new profile.
                profile = event.profile
            }
            is UserProfileEvents.InfoUpdated ->
                profile = event.profile
            is CalendarEvents.OpenScreen -> {
                // Calendar, transfer, settings, wallet and code screens call clear before
                // starting. Regions, bonus movement and bonus request start without clearing
                // existing children.
                controllerManager.clear()
                controllerManager.startController(CONTROLLER_CALENDAR)
            }
            is TransferEvents.OpenScreen -> {
                controllerManager.clear()
                controllerManager.startController(CONTROLLER_TRANSFER)
            }
            is SettingsEvents.OpenSettings -> {
                controllerManager.clear()
                controllerManager.startController(CONTROLLER_SETTINGS)
            }
            is UserProfileEvents.CoralWallet -> {
                controllerManager.clear()
                controllerManager.startController(CONTROLLER_WALLET)
            }
            is UserProfileEvents.RightCodePassword -> {
                // A correct code leads to the same wallet screen as CoralWallet.
                controllerManager.clear()
                controllerManager.startController(CONTROLLER_WALLET)
            }
            is UserProfileEvents.SetCodePassword -> {
                controllerManager.clear()
                controllerManager.startController(CONTROLLER_SETTINGS_CODE_PASSWORD)
            }
            is CodePasswordEvents.CodePasswordReceived -> {
                // Only wallet-type codes are handled, with three outcomes. No code required and
                // none given (showCode false, pass empty) opens the wallet. A non-empty pass is
                // saved, then opens the wallet if rememberCodePassword is set and otherwise shows
                // code entry. showCode true with an empty pass dispatches SetCodePassword, which
                // opens the code settings screen.
                if (event.codePasswordType == CodePasswordType.CORAL_WALLET) {
                    if (!event.showCode && event.pass.isEmpty()) {
                        // Goes through the event bus rather than starting the wallet here, so the
                        // CoralWallet branch above performs the clear and start.
                        eventManager.dispatch(UserProfileEvents.CoralWallet(profile))
                    } else if (event.pass.isNotEmpty()) {
                        // Saved before the remember check, so the pass is stored in both
                        // sub-branches.
                        storage.codePassword = event.pass
                        if (storage.rememberCodePassword) {
                            eventManager.dispatch(UserProfileEvents.CoralWallet(profile))
                        } else {
                            controllerManager.clear()
                            // The type travels in data and is read back by the
                            // CONTROLLER_CODE_PASSWORD case of createController.
                            controllerManager.startController(
                                CONTROLLER_CODE_PASSWORD, mapOf("type" to event.codePasswordType)
                            )
                        }
                    } else {
                        eventManager.dispatch(UserProfileEvents.SetCodePassword)
                    }
                }
            }
            is WebEvents.OpenCalendarScreen -> {
                controllerManager.clear()
                controllerManager.startController(
                    CONTROLLER_WEB_VIEW, mapOf("url" to event.url, "screenTitle" to event.title)
                )
            }
            is WebEvents.OpenNewsScreen -> {
                // Unlike the calendar page, news stops only the existing web view and leaves other
                // children running.
                controllerManager.stopController(CONTROLLER_WEB_VIEW)
                controllerManager.startController(
                    CONTROLLER_WEB_VIEW, mapOf("url" to event.url, "screenTitle" to event.title)
                )
            }
            is UserProfileEvents.ItemPressed -> {

                // Shop and tools receive isItemsVisible in their constructors. The flag is stored
                // and the running instance stopped before the shared start below, so
                // createController passes the new value.
                if (event.tag == UserProfileController.CONTROLLER_PROFILE_TOOLS) {
                    isItemsVisible = event.isItemsVisible
                    controllerManager.stopController(event.tag)
                }
                if (event.tag == UserProfileController.CONTROLLER_PROFILE_SHOP) {
                    isItemsVisible = event.isItemsVisible
                    controllerManager.stopController(event.tag)
                }

                // Every pressed tag reaches this start, including tags that no other branch opens,
                // such as notifications.
                controllerManager.startController(event.tag)
            }
            is BonusesMovementEvents.OpenBonusMovementScreen -> {
                controllerManager.startController(CONTROLLER_BONUSES_MOVEMENT)

            }
            is BonusRequestEvents.OpenScreen -> {
                controllerManager.startController(CONTROLLER_BONUSES_REQUEST)
            }
        }
    }

    /**
     * These are the tags matched in createController and passed to controllerManager, and each
     * value equals its constant's name.
     */
    companion object {
        const val CONTROLLER_SETTINGS = "CONTROLLER_SETTINGS"
        const val CONTROLLER_CODE_PASSWORD = "CONTROLLER_CODE_PASSWORD"
        const val CONTROLLER_NOTIFICATIONS = "CONTROLLER_NOTIFICATIONS"
        const val CONTROLLER_SETTINGS_CODE_PASSWORD = "CONTROLLER_SETTINGS_CODE_PASSWORD"
        const val CONTROLLER_PROFILE_STRUCTURE: String = "CONTROLLER_PROFILE_STRUCTURE"
        const val CONTROLLER_PROFILE_SHOP = "CONTROLLER_PROFILE_SHOP"
        const val CONTROLLER_PROFILE_TOOLS = "CONTROLLER_PROFILE_TOOLS"
        const val CONTROLLER_WALLET = "CONTROLLER_WALLET"
        const val CONTROLLER_TRANSFER = "CONTROLLER_TRANSFER"
        const val CONTROLLER_CALENDAR = "CONTROLLER_CALENDAR"
        const val CONTROLLER_REGIONS = "CONTROLLER_REGIONS"
        const val CONTROLLER_WEB_VIEW = "CONTROLLER_WEB_VIEW"
        const val CONTROLLER_BONUSES_MOVEMENT = "CONTROLLER_BONUSES_MOVEMENT"
        const val CONTROLLER_BONUSES_REQUEST = "CONTROLLER_BONUSES_REQUEST"
        const val CONTROLLER_GROUP_RECIPIENTS = "CONTROLLER_GROUP_RECIPIENTS"
    }
}
