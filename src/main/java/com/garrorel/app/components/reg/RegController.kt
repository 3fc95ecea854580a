/*
 * Runs registration as a chain of screens: the search-type screen, adviser search, the form, and
 * the success screen, each advanced when its FinishScreen event arrives. The controller keeps the
 * adviser, search type, auto-choose, deeplink and new cc values in fields. handleEvents reads them
 * from a finished screen and sets them before calling openScreen, and createScreen copies them
 * into the next screen it builds. run may skip straight to the form when a host profile is given,
 * and deeplink or adviser replies from the bus update the same fields.
 */
package com.garrorel.app.components.reg

import com.garrorel.app.components.loader.LoaderEvents
import com.garrorel.app.components.profile.UserProfileController
import com.garrorel.app.core.BaseController
import com.garrorel.app.core.BaseScreen
import com.garrorel.app.core.Controller
import com.garrorel.app.core.CoreEvents
import com.garrorel.app.core.events.EventBus
import com.garrorel.app.models.data.Profile
import com.garrorel.app.models.data.RegistrationAdviser

class RegController : BaseController() {
    private var adviser: RegistrationAdviser? = null
    private var isFromDeeplink = false
    private var isFromAutoChoose: Boolean = false
    private var adviserSearchType = AdviserSearchType.CC

    /**
     * When set, run opens the form directly, the success screen is built with display true, and
     * finishing it neither stops the controller nor hands control on.
     */
    var hostProfile: Profile? = null
    /**
     * Registration cc taken from the finished form screen and shown by the success screen.
     */
    private var newCc = ""

    init {
        eventManager.listen(CoreEvents.FinishScreen::class.java, this)
        eventManager.listen(RegEvents.CloseRegistration::class.java)
        eventManager.listen(RegEvents.ReceivedAdviser::class.java)
        eventManager.listen(RegEvents.OpenRegFormScreen::class.java)
    }

    override fun run() {

        // A stored consultant id triggers an adviser request; the reply comes back as
        // ReceivedAdviser and replaces adviser.
        if (storage.regConsultantId.isNotEmpty()) {
            eventManager.dispatch(RegEvents.RequestAdviser(storage.regConsultantId, this))
        }
        // No screen is opened while another screen tag is already active.
        if (screenManager.activeScreenTag.isEmpty()) {
            if (hostProfile != null) {
                adviser = getAdvisorFromUserProfile(hostProfile!!)
                openScreen(REG_FORM_SCREEN)
            } else
                openScreen(REG_SCREEN)
        }
    }

    /**
     * Builds the adviser from the host profile; the full last name is passed as nameLastLetter
     * unchanged.
     */
    private fun getAdvisorFromUserProfile(profile: Profile): RegistrationAdviser {
        return RegistrationAdviser(
            cc = profile.cc,
            avatar = profile.avatar,
            nameLastLetter = profile.nameLast,
            nameFirst = profile.nameFirst,
            phone = profile.phone)
    }

    override fun createScreen(screenTag: String): BaseScreen {
        return when (screenTag) {
            REG_ADVISER_SCREEN -> {
                RegAdviserScreen().apply {
                    this.type = adviserSearchType
                    this.adviser = this@RegController.adviser
                    this.isFromAutoChoose = this@RegController.isFromAutoChoose
                }
            }
            REG_FORM_SCREEN -> {
                RegFormScreen().apply {
                    this.adviser = this@RegController.adviser
                    this.isFromDeeplink = this@RegController.isFromDeeplink
                    this.isFromAutoChoose = this@RegController.isFromAutoChoose
                }
            }
            REG_SUCCESS_SCREEN -> {
                RegSuccessScreen().apply {
                    this.cc = this@RegController.newCc
                    this.display = hostProfile != null
                }
            }
            else -> {
                // REG_SCREEN and any unknown tag both end here.
                RegScreen(storage)
            }
        }
    }

    override fun createController(tag: String, data: Map<String, Any>): BaseController {
        return when (tag) {
            "CONTROLLER_PROFILE" -> UserProfileController()
            else -> super.createController(tag, data)
        }
    }

    override fun handleEvents(event: EventBus.Event) {
        when (event) {
            is CoreEvents.FinishScreen -> {
                when (event.screen.screenTag) {
                    REG_SCREEN -> {
                        // These casts hold only while each tag belongs to its matching screen
                        // class.
                        adviserSearchType = (event.screen as RegScreen).selectedType
                        isFromAutoChoose = (event.screen as RegScreen).isFromAutoChoose
                        openScreen(REG_ADVISER_SCREEN)
                    }
                    REG_ADVISER_SCREEN -> {
                        adviser = (event.screen as RegAdviserScreen).adviser
                        openScreen(REG_FORM_SCREEN)
                    }
                    REG_FORM_SCREEN -> {
                        newCc = (event.screen as RegFormScreen).newCc
                        openScreen(REG_SUCCESS_SCREEN)
                        // The success screen is opened first, and the finished form is closed
                        // after it.
                        closeScreen(event.screen)
                    }
                    REG_SUCCESS_SCREEN -> {
                        if (hostProfile == null) {
                            stop()
                            if (isFromDeeplink) {
                                stop()
                                eventManager.dispatch(CoreEvents.OpenMainComponent())
                            } else {
                                // Without a deeplink, control goes to the auth controller, with
                                // the hosting activity passed as the Controller.
                                eventManager.dispatch(CoreEvents.TransferControl("CONTROLLER_AUTH", activity as Controller))
                            }
                        }
                    }
                }
            }
            is RegEvents.CloseRegistration -> {
                stop()

                // Clearing the stored id keeps a later run from requesting the same adviser again.
                storage.regConsultantId = ""

                eventManager.dispatch(CoreEvents.OpenMainComponent())
            }
            is RegEvents.ReceivedAdviser -> {
                adviser = event.adviser

                // Only replies marked as deeplink are passed on as SetAdviser; the loader is
                // stopped in every case.
                if (event.isFromDeeplink) {
                    eventManager.dispatch(RegEvents.SetAdviser(event.adviser))
                }
                eventManager.dispatch(LoaderEvents.StopLoader(this))
            }
            is RegEvents.OpenRegFormScreen -> {
                eventManager.dispatch(LoaderEvents.StopLoader(this))
                // The flag is set before opening so the new form screen receives it.
                isFromDeeplink = true
                openScreen(REG_FORM_SCREEN)
            }
        }
    }

    companion object {
        private const val REG_SCREEN = "REG_SCREEN"
        private const val REG_ADVISER_SCREEN = "REG_ADVISER_SCREEN"
        private const val REG_FORM_SCREEN = "REG_FORM_SCREEN"
        private const val REG_SUCCESS_SCREEN = "REG_SUCCESS_SCREEN"
    }
}
