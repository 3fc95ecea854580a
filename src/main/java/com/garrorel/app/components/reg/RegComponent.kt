/*
 * Turns registration events on the event bus into backend calls and dispatches the results back.
 * An adviser request fetches the adviser and loads its avatar before announcing it. A register
 * request first gets the current region to fill in language and country, picks a backend call from
 * stored state, then records the returned cc and announces completion.
 */
package com.garrorel.app.components.reg

import com.garrorel.app.backend.BackendReg
import com.garrorel.app.components.regions.RegionEvents
import com.garrorel.app.core.BackendComponent
import com.garrorel.app.core.events.EventBus
import com.garrorel.app.models.data.RegistrationResponse
import com.garrorel.app.utils.AppStorage

class RegComponent(
    private val backend: BackendReg,
    private val storage: AppStorage
) : BackendComponent() {

    /**
     * Subscribes only to these two event types; any other event reaching handleEvents is passed to
     * the base class.
     */
    init {
        eventManager.listen(RegEvents.RequestAdviser::class.java)
        eventManager.listen(RegEvents.Register::class.java)
    }

    override fun handleEvents(event: EventBus.Event) {
        when (event) {
            is RegEvents.RequestAdviser -> {
                exec(backend.getAdviser(event.ccOrPhone), event.code, {
                    // ReceivedAdviser is dispatched only inside the image callback, so listeners
                    // get the adviser with avatarBitmap already set.
                    getImage(it.avatar) { bitmap ->
                        it.avatarBitmap = bitmap
                        eventManager.dispatch(
                            RegEvents.ReceivedAdviser(
                                it,
                                event.code,
                                event.isFromDeeplink
                            )
                        )
                    }
                })
            }

            is RegEvents.Register -> {
                // Registration runs inside the region callback, so every request carries the
                // region's language and country ids.
                eventManager.dispatch(RegionEvents.GetRegion {
                    event.data.apply {
                        appLang = it.langId
                        appCountry = it.countryId
                    }

                    if (storage.regNewUserFromProfile) {
                        storage.regNewUserFromProfile = false
                    }

                    when {
                        // A stored consultant id takes priority; it is cleared and
                        // DeeplinkProcessed is dispatched before the call, so this branch runs for
                        // one registration only.
                        storage.regConsultantId.isNotEmpty() -> {
                            storage.regConsultantId = ""
                            eventManager.dispatch(RegEvents.DeeplinkProcessed)
                            exec(
                                backend.register(event.data),
                                event.code,
                                {
                                    registerCallback(event, it)
                                }
                            )
                        }

                        // With no consultant id but a stored access token, the authenticated call
                        // is used; otherwise the plain register call.
                        storage.accessToken.isNotEmpty() -> {
                            exec(
                                backend.registerAuth(storage.accessToken, event.data),
                                event.code,
                                {
                                    registerCallback(event, it)
                                }
                            )
                        }

                        else -> {
                            exec(
                                backend.register(event.data),
                                event.code,
                                {
                                    registerCallback(event, it)
                                }
                            )
                        }
                    }
                })
            }
            else -> super.handleEvents(event)
        }
    }

    private fun registerCallback(
        event: RegEvents.Register,
        data: RegistrationResponse
    ) {
        // For isNewStructureMemberRegistration requests the stored cc stays unchanged, but
        // Registered is still dispatched with the returned cc.
        if (!event.data.isNewStructureMemberRegistration) {
            storage.cc = data.cc
        }
        eventManager.dispatch(RegEvents.Registered(data.cc, event.code))
    }
}
