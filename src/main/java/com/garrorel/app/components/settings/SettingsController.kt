/*
 * Runs the settings section. On start it shows a progress bar and runs a chain of requests: load
 * subscriptions, check security, load info, then fetch the code password. Each reply is written
 * into the single settings screen before the next request is sent, and only the last reply stops
 * the progress bar and opens that screen. Pressing an item starts a child controller by tag.
 * Results that the messenger, email and phone children send back are cached here and given to
 * those controllers when they are next created.
 */
package com.garrorel.app.components.settings

import com.garrorel.app.R
import com.garrorel.app.components.loader.LoaderEvents
import com.garrorel.app.components.regions.RegionController
import com.garrorel.app.components.settings.SettingsEvents.*
import com.garrorel.app.components.settings.codePassword.CodePasswordEvents
import com.garrorel.app.components.settings.codePasswordSettings.CodePasswordSettingsController
import com.garrorel.app.components.settings.codePasswordSettings.CodePasswordType
import com.garrorel.app.components.settings.email.EmailController
import com.garrorel.app.components.settings.language.LanguagesController
import com.garrorel.app.components.settings.messenger.MessengerController
import com.garrorel.app.components.settings.notifications.NotificationsSettingsController
import com.garrorel.app.components.settings.password.PasswordController
import com.garrorel.app.components.settings.personalData.PersonalDataController
import com.garrorel.app.components.settings.phone.PhoneController
import com.garrorel.app.components.settings.profile.ProfileSettingsController
import com.garrorel.app.components.settings.tags.TagsController
import com.garrorel.app.components.web.WebViewController
import com.garrorel.app.core.BaseController
import com.garrorel.app.core.BaseScreen
import com.garrorel.app.core.events.EventBus
import com.garrorel.app.models.data.Profile

class SettingsController(val profile: Profile) : BaseController() {
    /**
     * Built on first access and then reused; createScreen returns this same instance for any tag,
     * so the event handlers and the opened screen share its state.
     */
    private val screen: SettingsScreen by lazy { SettingsScreen(storage, profile) }
    /**
     * These hold the values passed to the messenger, email and phone child controllers; phone and
     * email start from the profile, messengerTitle starts empty, and each is replaced only by
     * non-null results in ItemPressed.
     */
    private var messengerTitle: String = ""
    private var phone: String = profile.phone
    private var email: String = profile.email
    /**
     * Each known tag gets a newly built child, and any other tag falls through to the base
     * implementation.
     */
    override fun createController(tag: String, data: Map<String, Any>): BaseController {
        // For the web view each map value is cast with as String?, so a missing key yields null
        // while a value of another type throws ClassCastException.
        when (tag) {
            "CONTROLLER_SETTINGS_PROFILE" -> return ProfileSettingsController()
            "CONTROLLER_SETTINGS_MESSENGER" -> return MessengerController(messengerTitle)
            "CONTROLLER_SETTINGS_EMAIL" -> return EmailController(email)
            "CONTROLLER_SETTINGS_PHONE" -> return PhoneController(phone)
            "CONTROLLER_SETTINGS_CODE_PASSWORD" -> return CodePasswordSettingsController(
                    CodePasswordType.SETTINGS_SCREEN, showCode)
            "CONTROLLER_SETTINGS_TAGS" -> return TagsController()
            "CONTROLLER_SETTINGS_CHANGE_PASSWORD" -> return PasswordController()
            "CONTROLLER_SETTINGS_PERSONAL_DATA" -> return PersonalDataController()
            "CONTROLLER_SETTINGS_NOTIFICATIONS" -> return NotificationsSettingsController()
            "CONTROLLER_SETTINGS_LANGUAGES" -> return LanguagesController()
            "CONTROLLER_WEB_VIEW" -> return WebViewController(data["url"] as String?,
                    data["screenTitle"] as String?, data["text"] as String?,
                    data["version"] as String?, data["args"] as String?)
            "CONTROLLER_REGIONS" -> return RegionController().apply {
                inSettings = true
            }

        }
        return super.createController(tag, data)
    }

    override fun createScreen(screenTag: String): BaseScreen {
        return screen
    }

    override fun handleEvents(event: EventBus.Event) {
        when (event) {
            is SubscriptionsLoaded -> {
                screen.subscriptions = event.subscriptions
                eventManager.dispatch(CheckSecurity)
            }
            is SecurityChecked -> {
                // showCode is kept here as well as on the screen because createController and the
                // code password request read it later.
                showCode = event.showCode
                screen.showCode = showCode
                eventManager.dispatch(LoadInfo)
            }
            is InfoLoaded -> {
                screen.infoResponse = event.info
                eventManager.dispatch(CodePasswordEvents.GetCodePassword(CodePasswordType.SETTINGS_SCREEN, showCode))
            }
            is CodePasswordEvents.CodePasswordReceived -> {
                eventManager.dispatch(LoaderEvents.StopProgressBar())
                // The code password reply replaces the value from the security check, so the
                // screen opens with this later value.
                showCode = event.showCode
                screen.showCode = showCode
                openScreen(screen::class.java.name)
            }
            is ItemPressed -> {
                // Returning from a child screen: store its result and close it before restarting
                when (event.tag) {
                    "CONTROLLER_SETTINGS_MESSENGER" -> {
                        // A null result keeps the cached value, so the next child of this kind
                        // receives the earlier text.
                        event.data?.let {
                            messengerTitle = it
                        }
                        controllerManager.stopController(event.tag)
                    }
                    "CONTROLLER_SETTINGS_EMAIL" -> {
                        event.data?.let {
                            email = it
                        }
                        controllerManager.stopController(event.tag)
                    }
                    "CONTROLLER_SETTINGS_PHONE" -> {
                        event.data?.let {
                            phone = it
                        }
                        controllerManager.stopController(event.tag)
                    }
                    "CONTROLLER_SETTINGS_PERSONAL_DATA" -> {
                        controllerManager.stopController(event.tag)
                    }
                    "CONTROLLER_REGIONS" -> {
                        controllerManager.clear()
                        controllerManager.startController("CONTROLLER_REGIONS")
                    }
                }
                // This runs for every tag, including the ones matched above. For example, an email
                // result sets email and stops CONTROLLER_SETTINGS_EMAIL, then this line starts it
                // again, so createController builds an EmailController with the new address.
                controllerManager.startController(event.tag)
            }
            is StopSettingsController -> stop()
        }
    }

    /**
     * Starts the progress bar on a colorPrimaryRed background, subscribes to item, stop and reply
     * events, and starts the chain by dispatching LoadSubscriptions.
     */
    override fun run() {
        eventManager.dispatch(LoaderEvents.StartProgressBar(background = R.color.colorPrimaryRed))
        eventManager.listen(ItemPressed::class.java)
        eventManager.listen(StopSettingsController::class.java)
        eventManager.listen(SubscriptionsLoaded::class.java)
        eventManager.dispatch(LoadSubscriptions)
        eventManager.listen(InfoLoaded::class.java)
        eventManager.listen(CodePasswordEvents.CodePasswordReceived::class.java)
        eventManager.listen(SecurityChecked::class.java)
    }

    /**
     * This stays true until a SecurityChecked or CodePasswordReceived reply replaces it, so a
     * child built before then receives true.
     */
    private var showCode: Boolean = true
}
