/*
 * Event types for loading offices: a request carrying the requester's code, the received Offices,
 * and two events without data.
 */
package com.garrorel.app.components.offices

import com.garrorel.app.core.events.EventBus
import com.garrorel.app.models.data.Offices

internal class SalesOfficesEvents {

    internal class RequestOffices(code: Any) : EventBus.Event(code)

    internal class OfficesReceived(val offices: Offices) : EventBus.Event()

    internal class OpenSalesOffices : EventBus.Event()

    internal class DetailOpenOffice : EventBus.Event()

}
