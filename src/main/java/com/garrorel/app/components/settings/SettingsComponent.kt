/*
 * Turns settings events into backend calls made with the stored mobile access token and dispatches
 * a result event from each success callback passed to exec. A personal-data update dispatches
 * PersonalDataUpdated. This component also listens for that event, so it then reloads the info,
 * saves the email and emits UpdateSettingsScreen. The same chain follows an update of type OTHER.
 */
package com.garrorel.app.components.settings

import com.garrorel.app.backend.BackendInfo
import com.garrorel.app.core.BackendComponent
import com.garrorel.app.core.events.EventBus
import com.garrorel.app.models.data.PersonalDataType
import com.garrorel.app.utils.AppStorage

class SettingsComponent constructor(private val backend: BackendInfo, private val storage: AppStorage) : BackendComponent() {

    /**
     * Registers the six event types that have branches in handleEvents.
     */
    init {
        eventManager.listen(SettingsEvents.LoadSubscriptions::class.java)
        eventManager.listen(SettingsEvents.UpdatePersonalData::class.java)
        eventManager.listen(SettingsEvents.PersonalDataUpdated::class.java)
        eventManager.listen(SettingsEvents.Subscribe::class.java)
        eventManager.listen(SettingsEvents.LoadInfo::class.java)
        eventManager.listen(SettingsEvents.CheckSecurity::class.java)
    }

    /**
     * The when has no else branch, so any other event type passes through without action.
     */
    override fun handleEvents(event: EventBus.Event) {
        when (event) {
            is SettingsEvents.LoadSubscriptions -> {
                exec(backend.subscriptions(storage.mobileAccessToken), event.code, {
                    eventManager.dispatch(SettingsEvents.SubscriptionsLoaded(it))
                })
            }
            is SettingsEvents.Subscribe -> {
                exec(backend.subscribe(storage.mobileAccessToken, event.number, event.subscribe),
                    event.code, {
                    eventManager.dispatch(SettingsEvents.Subscribed)
                })
            }
            is SettingsEvents.UpdatePersonalData -> {
                exec(backend.update(storage.mobileAccessToken, event.personalData), event.code, {
                    when (event.personalDataType) {
                        PersonalDataType.PERSONAL -> {
                            // Compared to true, so a null status is handled as a failure and its
                            // error is dispatched.
                            if (it.status == true) {
                                // The stored account keeps the current Cc and takes the password
                                // that was sent; without one it stays as it is.
                                event.personalData.password?.let {
                                    storage.updateAccount(storage.cc, it)
                                }
                                // Dispatching this starts the PersonalDataUpdated branch below,
                                // which reloads the account info.
                                eventManager.dispatch(SettingsEvents.PersonalDataUpdated)
                            } else {
                                eventManager.dispatch(SettingsEvents.ErrorUpdating(it.error))
                            }
                        }
                        // Privacy updates dispatch SwitchesUpdated whatever status the response
                        // reports.
                        PersonalDataType.PRIVACY -> {
                            eventManager.dispatch(SettingsEvents.SwitchesUpdated)
                        }
                        PersonalDataType.OTHER -> {
                            eventManager.dispatch(SettingsEvents.PersonalDataUpdated)
                        }
                    }
                })
            }
            is SettingsEvents.PersonalDataUpdated -> {
                exec(backend.infoJson(storage.mobileAccessToken), event.code, {
                    // The stored email is replaced only when the response carries one; a null
                    // email leaves the old value.
                    it.email?.let { email -> storage.email = email }
                    eventManager.dispatch(SettingsEvents.UpdateSettingsScreen(it))
                })
            }
            is SettingsEvents.LoadInfo -> {
                exec(backend.infoJson(storage.mobileAccessToken), event.code, {
                    eventManager.dispatch(SettingsEvents.InfoLoaded(it))
                })
            }
            is SettingsEvents.CheckSecurity -> {
                exec(backend.infoSecurity(storage.mobileAccessToken), event.code, {
                    // A null showCode counts as false.
                    eventManager.dispatch(SettingsEvents.SecurityChecked(it.showCode == true))
                })
            }
        }
    }
}
