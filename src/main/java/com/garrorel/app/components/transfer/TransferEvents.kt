/*
 * Holds the transfer event types; OpenScreen carries no data.
 */
package com.garrorel.app.components.transfer

import com.garrorel.app.core.events.EventBus

class TransferEvents {
    class OpenScreen : EventBus.Event()
}
