/*
 * Holds the bus event that asks for the bonus request screen to open.
 */
package com.garrorel.app.components.bonusRequest

import com.garrorel.app.core.events.EventBus

class BonusRequestEvents {

    class OpenScreen : EventBus.Event()

}
