/*
 * Runs the structure profile flow. On run it subscribes to profile events, starts the progress bar
 * and requests the profile for cc and calcId. Each received profile goes to the info and contacts
 * pages and, if it exists, the forecast screen. The first arrival opens the forecast screen if
 * there is one, otherwise the info page. Tab changes switch between info and contacts. Back
 * presses close the page last returned by createScreen, then either fall back to the forecast
 * screen or stop the controller.
 */
package com.garrorel.app.components.structure.profile.pages

import com.garrorel.app.components.loader.LoaderEvents
import com.garrorel.app.components.structure.items.ForecastStructureEntryItem
import com.garrorel.app.components.structure.profile.ProfileEvents
import com.garrorel.app.components.structure.profile.forecast.ProfileForecastScreen
import com.garrorel.app.components.structure.profile.pages.contacts.ContactsContent
import com.garrorel.app.components.structure.profile.pages.contacts.ContactsHead
import com.garrorel.app.components.structure.profile.pages.info.InfoContent
import com.garrorel.app.components.structure.profile.pages.info.InfoHead
import com.garrorel.app.core.BaseController
import com.garrorel.app.core.BaseScreen
import com.garrorel.app.core.CoreEvents
import com.garrorel.app.core.events.EventBus
import com.garrorel.app.models.enums.MemberType

class ProfilePageController(
    private val cc: String,
    private val calcId: Int,
    private val item: ForecastStructureEntryItem? = null
) : BaseController() {

    private var currentProfilePage: BaseScreen? = null

    private val infoPage = PageScreen.init(InfoHead(), InfoContent(), 0)
    private val contactsPage = PageScreen.init(ContactsHead(), ContactsContent(storage), 1)
    /**
     * True only when an item is given, its entry is not a CANDIDATE and it has forecastValues. It
     * decides whether a forecast screen exists and is also the flag sent with RequestProfile.
     */
    private val isForecastItem =
        item != null && item.entry.type != MemberType.CANDIDATE && item.entry.forecastValues != null

    private val forecastScreen = if (isForecastItem) ProfileForecastScreen().apply {
        // item!! cannot throw here because isForecastItem already required item to be non-null.
        this.item = this@ProfilePageController.item!!
    } else null

    override fun run() {
        eventManager.listen(CoreEvents.RefreshData::class.java)
        eventManager.listen(ProfileEvents.ProfileReceived::class.java, cc)
        // This listens for TabChanged with this, while PageScreen dispatches the event with its
        // parentController.
        eventManager.listen(ProfileEvents.TabChanged::class.java, this)
        eventManager.listen(ProfileEvents.OpenProfileAfterMarkup::class.java)
        eventManager.listen(ProfileEvents.CloseProfile::class.java)
        eventManager.dispatch(LoaderEvents.StartProgressBar())
        eventManager.dispatch(ProfileEvents.RequestProfile(cc, calcId, isForecastItem))
    }

    override fun handleEvents(event: EventBus.Event) {
        when (event) {
            is CoreEvents.RefreshData -> {
                eventManager.dispatch(LoaderEvents.StartLoader(this))
                eventManager.dispatch(ProfileEvents.RequestProfile(cc, calcId, isForecastItem))
            }
            is ProfileEvents.ProfileReceived -> {
                // The pages are updated before any openScreen call, so PageScreen's lateinit
                // profile is set by the time its onViewCreated reads it.
                infoPage.update(event.structureProfile)
                contactsPage.update(event.structureProfile)
                forecastScreen?.profile = event.structureProfile

                // First load: nothing is shown yet, so open the initial screen
                if (screenManager.activeScreenTag.isEmpty()) {
                    if (forecastScreen != null) {
                        openScreen("PROFILE_MARKUP_SCREEN")
                    } else {
                        openScreen("PROFILE_INFO_SCREEN")
                    }
                    // StopProgressBar runs only on the first load and pairs with StartProgressBar
                    // in run. Every arrival ends with StopLoader, which pairs with StartLoader
                    // from RefreshData.
                    eventManager.dispatch(LoaderEvents.StopProgressBar())
                }

                eventManager.dispatch(LoaderEvents.StopLoader(this))
            }
            is ProfileEvents.TabChanged -> {
                // The positions match the tabIds given to infoPage (0) and contactsPage (1). Any
                // other position is ignored.
                when (event.tab) {
                    0 -> screenManager.transferTo("PROFILE_INFO_SCREEN")
                    1 -> screenManager.transferTo("PROFILE_CONTACTS_SCREEN")
                }
            }
            is ProfileEvents.OpenProfileAfterMarkup -> {
                infoPage.update(event.profile)
                contactsPage.update(event.profile)

                openScreen("PROFILE_INFO_SCREEN")
                eventManager.dispatch(LoaderEvents.StopProgressBar())
                eventManager.dispatch(LoaderEvents.StopLoader(this))
            }
            is ProfileEvents.CloseProfile -> {
                // If there is no forecast screen and no page has been created yet,
                // currentProfilePage and forecastScreen are both null. The forecastScreen branch
                // then matches and stops the controller.
                when (currentProfilePage) {
                    infoPage -> {
                        infoPage.close()

                        // After the info page closes, an existing forecast screen becomes the
                        // current page again, so the next close stops the controller.
                        if (forecastScreen != null) {
                            currentProfilePage = forecastScreen
                        } else {
                            eventManager.dispatch(ProfileEvents.StopProfileController(cc))
                        }
                    }
                    contactsPage -> {
                        contactsPage.close()

                        if (forecastScreen != null) {
                            currentProfilePage = forecastScreen
                        } else {
                            eventManager.dispatch(ProfileEvents.StopProfileController(cc))
                        }
                    }
                    forecastScreen -> {
                        eventManager.dispatch(ProfileEvents.StopProfileController(cc))
                    }
                    else -> {}
                }
            }
        }
    }

    override fun createScreen(screenTag: String): BaseScreen {
        return when (screenTag) {
            "PROFILE_CONTACTS_SCREEN" -> {
                currentProfilePage = contactsPage
                contactsPage
            }
            "PROFILE_MARKUP_SCREEN" -> {
                currentProfilePage = forecastScreen
                // This tag is opened only from ProfileReceived when forecastScreen is non-null, so
                // the !! holds.
                forecastScreen!!
            }
            else -> {
                currentProfilePage = infoPage
                infoPage
            }
        }
    }

    override fun onBackPressed(): Boolean {
        eventManager.dispatch(ProfileEvents.CloseProfile())
        return super.onBackPressed()
    }
}
