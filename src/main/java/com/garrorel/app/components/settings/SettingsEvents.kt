/*
 * Declares the events the settings component sends over the event bus; events without a payload
 * are singleton objects, and the rest are classes carrying the data their handlers need.
 */
package com.garrorel.app.components.settings

import com.garrorel.app.core.events.EventBus.Event
import com.garrorel.app.models.data.InfoResponse
import com.garrorel.app.models.data.PersonalData
import com.garrorel.app.models.data.PersonalDataType
import com.garrorel.app.models.data.SubscribeResponse

class SettingsEvents {
    /**
     * tag names the child controller to start; data optionally carries a result string back, and
     * null leaves the controller's cached value unchanged.
     */
    class ItemPressed(val tag: String, val data: String? = null) : Event()
    class OpenSettings : Event()
    /**
     * As objects these have one shared instance, so each dispatch of them is the same value with
     * no payload.
     */
    object StopSettingsController : Event()
    object LoadSubscriptions : Event()
    class SubscriptionsLoaded(val subscriptions: SubscribeResponse) : Event()
    class Subscribe(val number: String, val subscribe: String) : Event()
    object Subscribed : Event()
    class UpdatePersonalData(val personalData: PersonalData,
                             val personalDataType: PersonalDataType) : Event()

    object PersonalDataUpdated : Event()
    class UpdateSettingsScreen(val info: InfoResponse) : Event()
    class InfoLoaded(val info: InfoResponse) : Event()
    class ErrorUpdating(val error: String?) : Event()
    class SecurityChecked(val showCode: Boolean) : Event()
    object SettingsScreenUpdated : Event()
    object CodePasswordUpdated : Event()
    object LoadInfo : Event()
    object CheckSecurity : Event()
    object SwitchesUpdated : Event()
}
