/*
 * Declares the profile events as nested classes of one holder, each extending EventBus.Event.
 * Events with a payload expose it as a property, and several also pass their profile or code to
 * the Event constructor. SetCodePassword is a singleton object because it carries no data.
 */
package com.garrorel.app.components.profile

import com.garrorel.app.components.settings.codePasswordSettings.CodePasswordType
import com.garrorel.app.core.events.EventBus.Event
import com.garrorel.app.models.data.Profile

import okhttp3.MultipartBody

class UserProfileEvents {
    class RequestProfile(val skipCache: Boolean = false, val calcId: Int? = null) : Event()
    class ProfileReceived(val profile: Profile) : Event()
    class UpdateProfile(val profile: Profile, code: Any?) : Event(code)
    class ProfileUpdated(code: Any?) : Event(code)
    class UpdateAvatar(val avatar : MultipartBody.Part) : Event()
    class RequestCurrentItem: Event()
    class SetViewPager(val currentItem: Int) : Event()
    class UpdateInfo(val profile: Profile): Event(profile)
    class InfoUpdated(val profile: Profile): Event(profile)
    class BalanceListUpdated(val profile: Profile): Event(profile)
    class RegistrateNewUser(val profile: Profile): Event(profile)
    class CoralWallet(val profile: Profile): Event(profile)
    class RequestSecurity(val codePasswordType: CodePasswordType
    ) : Event()
    class RightCodePassword : Event()
    object SetCodePassword : Event()
    /**
     * isItemsVisible defaults to false, and UserProfileController stores it when the tag is the
     * shop or tools tag.
     */
    class ItemPressed(val tag: String, val isItemsVisible: Boolean = false) : Event()
    class StopController(val controllerName: String) : Event()
}
