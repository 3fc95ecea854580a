/*
 * Turns feature events into backend calls: on creation it registers for RequestFeatures and
 * FeatureClosed. Each request sends the stored mobile access token and the event's code through
 * exec. Features that load are sent back out as FeatureLoaded, while a close request passes the
 * feature id and sets no result handler.
 */
package com.garrorel.app.components.feature

import com.garrorel.app.backend.BackendInfo
import com.garrorel.app.components.feature.FeatureEvents.FeatureClosed
import com.garrorel.app.components.feature.FeatureEvents.FeatureLoaded
import com.garrorel.app.components.feature.FeatureEvents.RequestFeatures
import com.garrorel.app.core.BackendComponent
import com.garrorel.app.core.events.EventBus
import com.garrorel.app.utils.AppStorage

class FeatureComponent(private val backend: BackendInfo, private val storage: AppStorage) : BackendComponent() {

    init {
        eventManager.listen(RequestFeatures::class.java)
        eventManager.listen(FeatureClosed::class.java)
    }

    @Suppress("UNCHECKED_CAST")
    override fun handleEvents(event: EventBus.Event) {
        when (event) {
            is RequestFeatures -> {
                exec(backend.getFeatures(storage.mobileAccessToken), event.code, {
                    eventManager.dispatch(FeatureLoaded(it))
                })
            }
            is FeatureClosed -> {
                exec(backend.closeFeature(storage.mobileAccessToken, event.id),event.code)
            }
        }
    }
}
