/*
 * Keeps a cached user profile and answers profile, info, avatar and security request events by
 * calling the backends and dispatching result events. Calls use the stored access tokens: profile
 * reads and updates use accessToken, while info, budget, avatar and security calls use
 * mobileAccessToken. A refresh or unauthorized event clears the cache, so the next profile request
 * reloads it. An info update runs two requests in a row: info fields first, then the budget list,
 * each ending in its own event.
 */
package com.garrorel.app.components.profile

import android.graphics.Bitmap
import com.garrorel.app.backend.BackendAvatar
import com.garrorel.app.backend.BackendInfo
import com.garrorel.app.backend.BackendProfile
import com.garrorel.app.components.profile.entity.Balance
import com.garrorel.app.components.settings.codePassword.CodePasswordEvents
import com.garrorel.app.core.BackendComponent
import com.garrorel.app.core.CoreEvents
import com.garrorel.app.core.events.EventBus
import com.garrorel.app.models.data.Profile
import com.garrorel.app.utils.AppStorage

class UserProfileComponent(
    var backend: BackendProfile,
    var infoBackend: BackendInfo,
    var avatarBackend: BackendAvatar,
    private val storage: AppStorage
) : BackendComponent() {

    /**
     * Cache served for RequestProfile; an empty cc marks it as not loaded yet.
     */
    private var profile = Profile.empty()

    init {
        eventManager.listen(CoreEvents.RefreshData::class.java)
        eventManager.listen(CoreEvents.Unauthorized::class.java)

        eventManager.listen(UserProfileEvents.RequestProfile::class.java)
        eventManager.listen(UserProfileEvents.UpdateProfile::class.java)
        eventManager.listen(UserProfileEvents.UpdateInfo::class.java)
        eventManager.listen(UserProfileEvents.InfoUpdated::class.java)
        eventManager.listen(UserProfileEvents.UpdateAvatar::class.java)
        eventManager.listen(UserProfileEvents.RequestSecurity::class.java)
    }

    override fun handleEvents(event: EventBus.Event) {
        when (event) {
            is CoreEvents.Unauthorized,
            is CoreEvents.RefreshData -> {
                // Clearing the cache empties cc, which makes the next RequestProfile fetch from
                // the backend.
                profile = Profile.empty()
            }

            is UserProfileEvents.RequestProfile -> {
                // The cached profile is served unless a reload is forced, nothing is cached yet or a calcId is given
                if (event.skipCache || profile.cc.isEmpty() || event.calcId != null) {
                    // Without an access token nothing is fetched and no ProfileReceived is
                    // dispatched for this request.
                    if (storage.accessToken.isNotEmpty()) {
                        // The profile is cached before its avatar loads, and ProfileReceived waits
                        // for the getImage callback, whose bitmap may be null.
                        exec(backend.getProfile(storage.accessToken, event.calcId), event.code, { userProfile ->
                            profile = userProfile
                            getImage(userProfile.avatar) { bitmap: Bitmap? ->
                                userProfile.avatarBitmap = bitmap
                                eventManager.dispatch(UserProfileEvents.ProfileReceived(userProfile))
                            }
                        })
                    }

                } else {
                    eventManager.dispatch(UserProfileEvents.ProfileReceived(profile))
                }
            }

            is UserProfileEvents.UpdateProfile -> {
                // Both callbacks given to exec do the same thing, so ProfileUpdated and a forced
                // reload follow whichever one exec calls.
                exec(backend.update(storage.accessToken, event.profile.changes),
                    event.code,
                    {
                        eventManager.dispatch(UserProfileEvents.ProfileUpdated(event.code))
                        // Passing true sets skipCache, so the next profile is fetched from the
                        // backend instead of the cache.
                        eventManager.dispatch(UserProfileEvents.RequestProfile(true))
                    },
                    {
                        eventManager.dispatch(UserProfileEvents.ProfileUpdated(event.code))
                        eventManager.dispatch(UserProfileEvents.RequestProfile(true))
                    })
            }

            is UserProfileEvents.UpdateAvatar -> {
                // No callback is given, so this branch dispatches no event of its own.
                exec(avatarBackend.updateAvatar(storage.mobileAccessToken, event.avatar), event.code)
            }

            is UserProfileEvents.UpdateInfo -> updateInfo(event, event.profile)

            is UserProfileEvents.RequestSecurity -> {
                // A null showCode counts as false.
                exec(infoBackend.infoSecurity(storage.mobileAccessToken), event.code, { security ->
                    eventManager.dispatch(
                        CodePasswordEvents.GetCodePassword(event.codePasswordType, security.showCode == true)
                    )
                })
            }
        }
    }

    /**
     * Fills in the Profile passed in, not the cached one, and dispatches that object.
     */
    private fun updateInfo(event: EventBus.Event, profile: Profile) {
        if (storage.accessToken.isEmpty()) {
            eventManager.dispatch(CoreEvents.Unauthorized())
            return
        }

        // Each key absent from the body leaves the matching field as it was.
        exec(infoBackend.info(storage.mobileAccessToken), event.code, { body ->
            if (body.containsKey("BONUS_FORMATED") && body.containsKey("BONUS_CURRENCY")) {
                val amount = body["BONUS_FORMATED"]!!
                val currency = body["BONUS_CURRENCY"]!!
                profile.balance = Balance(amount, currency)
            }

            if (body.containsKey("refCodeLink")) {
                profile.refLink = body["refCodeLink"]
            }

            if (body.containsKey("TRANSFER")) {
                profile.transferBonus = body["TRANSFER"]!!
            }

            if (body.containsKey("REG_COUNTRY")) {
                profile.country = body["REG_COUNTRY"]!!
            }

            if (body.containsKey("EMAIL")) {
                // The email is saved to storage, not to the profile.
                storage.email = body["EMAIL"]!!
            }

            // Starts the budget request before InfoUpdated is dispatched, so BalanceListUpdated
            // normally arrives later, carrying the same profile object.
            updateBalance(event, profile)
            eventManager.dispatch(UserProfileEvents.InfoUpdated(profile))
        })
    }

    private fun updateBalance(event: EventBus.Event, profile: Profile) {
        exec(infoBackend.budget(storage.mobileAccessToken), event.code, { budgets ->
            profile.balanceList = budgets.mapBudgets(budgets)
            eventManager.dispatch(UserProfileEvents.BalanceListUpdated(profile))
        })
    }
}
