/*
 * Runs the password-restore flow and the login screen. run opens the login screen when no screen
 * is active. createScreen builds each screen from its tag, and handleEvents moves to the next
 * screen as each one finishes. The cc and restore code pass between steps through preferences
 * stored under AUTH_RESTORE_CC and AUTH_RESTORE_CODE; they are read when the change-password
 * screen is built and removed once it finishes. Web links start a fresh web-view child controller.
 */
package com.garrorel.app.components.auth

import com.garrorel.app.components.loader.LoaderEvents
import com.garrorel.app.components.web.WebEvents
import com.garrorel.app.components.web.WebViewController
import com.garrorel.app.core.BaseController
import com.garrorel.app.core.BaseScreen
import com.garrorel.app.core.Controller
import com.garrorel.app.core.CoreEvents
import com.garrorel.app.core.events.EventBus

class AuthController : BaseController() {
    companion object {
        private const val AUTH_SCREEN = "AUTH_SCREEN"
        private const val RESTORE_PASSWORD_SCREEN = "RESTORE_PASSWORD_SCREEN"
        private const val RESTORE_CODE_SCREEN = "RESTORE_CODE_SCREEN"
        private const val CHANGE_PASSWORD_SCREEN = "CHANGE_PASSWORD_SCREEN"
        private const val SUCCESS = "SUCCESS"

        private const val AUTH_RESTORE_CC = "AUTH_RESTORE_CC"
        private const val AUTH_RESTORE_CODE = "AUTH_RESTORE_CODE"

        private const val CONTROLLER_WEB_VIEW = "CONTROLLER_WEB_VIEW"
        private const val CONTROLLER_REG = "CONTROLLER_REG"
    }

    init {
        eventManager.listen(AuthEvents.OpenRestorePassword::class.java)
        eventManager.listen(AuthEvents.ChangePasswordRequest::class.java)
        eventManager.listen(AuthEvents.SetRestoreCode::class.java)
        eventManager.listen(CoreEvents.FinishScreen::class.java, this)
        eventManager.listen(WebEvents.OpenGetPasswordScreen::class.java)
    }

    override fun run() {
        // The login screen opens only when no screen tag is active, so a screen already on display
        // is kept; the progress bar is stopped in both cases.
        if (screenManager.activeScreenTag.isEmpty()) {
            eventManager.dispatch(CoreEvents.OpenScreen(AUTH_SCREEN, this))
        }
        eventManager.dispatch(LoaderEvents.StopProgressBar())
    }

    override fun createScreen(screenTag: String): BaseScreen {
        // Any tag not matched below, AUTH_SCREEN included, builds the login screen; its password
        // is filled from storage only when rememberPassword is set.
        return when (screenTag) {
            RESTORE_PASSWORD_SCREEN -> AuthRestorePasswordScreen(storage)
            CHANGE_PASSWORD_SCREEN -> {
                // Missing or null preferences fall back to an empty string, so the screen's init
                // always gets non-null values.
                val cc = storage.preferences.getString(AUTH_RESTORE_CC, "") ?: ""
                val restoreCode = storage.preferences.getString(AUTH_RESTORE_CODE, "") ?: ""

                AuthChangePasswordScreen(storage).init(cc, restoreCode)
            }

            SUCCESS -> AuthSuccess()
            RESTORE_CODE_SCREEN -> AuthRestoreCodeScreen()
            else -> AuthScreen(storage)
                .setCc(storage.cc)
                .setPassword(if (storage.rememberPassword) storage.pass else "")
        }
    }

    override fun handleEvents(event: EventBus.Event) {
        when (event) {
            is AuthEvents.OpenRestorePassword -> {
                eventManager.dispatch(CoreEvents.OpenScreen(RESTORE_PASSWORD_SCREEN, this))
            }

            is AuthEvents.ChangePasswordRequest -> {
                // The cc is saved for the change-password screen to read later, and any restore
                // code from an earlier attempt is dropped.
                val cc = event.cc
                val editor = storage.preferences.edit()

                editor.putString(AUTH_RESTORE_CC, cc)
                editor.apply()

                storage.remove(AUTH_RESTORE_CODE)
            }

            is AuthEvents.SetRestoreCode -> {
                // getScreen must return an AuthRestoreCodeScreen for this tag, or the cast throws;
                // the code is saved before the screen is filled and opened.
                val screen = screenManager.getScreen(RESTORE_CODE_SCREEN) as AuthRestoreCodeScreen

                val editor = storage.preferences.edit()
                editor.putString(AUTH_RESTORE_CODE, event.restoreCode)
                editor.apply()
                
                screen.fillCodeFromLink(event.restoreCode)
                openScreen(RESTORE_CODE_SCREEN)
            }

            is WebEvents.OpenGetPasswordScreen -> {
                // Stopping first means a running web-view controller is not kept alongside the new
                // one; url and title travel in the map that createController reads.
                controllerManager.stopController(CONTROLLER_WEB_VIEW)
                controllerManager.startController(
                    CONTROLLER_WEB_VIEW, mapOf(
                        "url" to event.url,
                        "screenTitle" to event.title,
                    )
                )
            }

            is CoreEvents.FinishScreen -> {
                // Finishing a screen opens the next one: restore password, then restore code, then
                // change password, then success. Finishing the login screen transfers control to
                // CONTROLLER_REG.
                when (event.screen.screenTag) {
                    RESTORE_PASSWORD_SCREEN -> {
                        eventManager.dispatch(CoreEvents.OpenScreen(RESTORE_CODE_SCREEN, this))
                    }

                    RESTORE_CODE_SCREEN -> {
                        val screen = event.screen as AuthRestoreCodeScreen
                        val editor = storage.preferences.edit()

                        // The code shown on the screen replaces any code stored by SetRestoreCode.
                        // It must be saved before CHANGE_PASSWORD_SCREEN opens, because
                        // createScreen reads it then.
                        editor.putString(AUTH_RESTORE_CODE, screen.getRestoreCode())
                        editor.apply()

                        eventManager.dispatch(CoreEvents.OpenScreen(CHANGE_PASSWORD_SCREEN, this))
                    }

                    CHANGE_PASSWORD_SCREEN -> {
                        eventManager.dispatch(CoreEvents.OpenScreen(SUCCESS, this))

                        // Once SUCCESS is opened, the three restore screens are closed by tag and
                        // both stored restore values are removed.
                        val screensToRemove = listOf(RESTORE_PASSWORD_SCREEN, RESTORE_CODE_SCREEN, CHANGE_PASSWORD_SCREEN)
                        screensToRemove.forEach { tag ->
                            screenManager.closeScreenByTag(tag)
                        }

                        storage.remove(AUTH_RESTORE_CC)
                        storage.remove(AUTH_RESTORE_CODE)
                    }

                    SUCCESS -> {
                        // The success screen only closes itself here.
                        screenManager.closeScreen(event.screen)
                    }

                    AUTH_SCREEN -> {
                        eventManager.dispatch(CoreEvents.TransferControl(CONTROLLER_REG, activity as Controller))
                    }
                }
            }

            else -> super.handleEvents(event)
        }
    }

    /**
     * Each value uses a nullable cast, so missing keys become null; the OpenGetPasswordScreen
     * handler supplies only url and screenTitle, leaving text, version and args null.
     */
    override fun createController(tag: String, data: Map<String, Any>): BaseController {
        return when (tag) {
            CONTROLLER_WEB_VIEW -> WebViewController(
                data["url"] as String?,
                data["screenTitle"] as String?,
                data["text"] as String?,
                data["version"] as String?,
                data["args"] as String?
            )

            else -> super.createController(tag, data)
        }
    }
}
