/*
 * Defines the request for indexes, which carries a code, and the reply that carries the received
 * indexes.
 */
package com.garrorel.app.components.indexes

import com.garrorel.app.core.events.EventBus
import com.garrorel.app.models.data.Indexes

class IndexesEvents {
    class RequestIndexes(code: Any) : EventBus.Event(code)
    class IndexesReceived(val indexes: Indexes) : EventBus.Event()
}
