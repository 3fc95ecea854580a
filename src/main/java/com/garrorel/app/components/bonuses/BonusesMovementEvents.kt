/*
 * Declares the bus events for the bonus movement flow: opening and closing its screen, requesting
 * data, and delivering a received response.
 */
package com.garrorel.app.components.bonuses

import com.garrorel.app.core.events.EventBus
import com.garrorel.app.models.data.bonuses.BonusesResponse

class BonusesMovementEvents {
    class OpenBonusMovementScreen : EventBus.Event()
    class CloseBonusMovementScreen: EventBus.Event()
    class BonusesRequest: EventBus.Event()
    class BonusesReceived(val bonusesResponse: BonusesResponse): EventBus.Event()
}
