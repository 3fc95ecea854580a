/*
 * Declares the events for opening and closing an office detail page and for moving the map camera
 * to a latitude and longitude.
 */
package com.garrorel.app.components.offices.detail

import com.garrorel.app.core.events.EventBus
import com.garrorel.app.models.data.SalesOffice

class DetailEvents {

    class OpenDetail(val office: SalesOffice): EventBus.Event()

    class CloseDetail(val office: SalesOffice): EventBus.Event(office)

    class MoveMapCamera(val latitude: Double, val longitude: Double): EventBus.Event()
}
