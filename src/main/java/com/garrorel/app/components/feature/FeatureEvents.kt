/*
 * Groups the feature events, which carry a screen id to check, a loaded feature list or a closed
 * feature's id.
 */
package com.garrorel.app.components.feature

import com.garrorel.app.core.events.EventBus
import com.garrorel.app.models.data.FeatureResponse

class FeatureEvents {
    class CheckFeature(val screenId: String): EventBus.Event()
    class RequestFeatures: EventBus.Event()
    class FeatureLoaded(val featureList: List<FeatureResponse>): EventBus.Event()
    class FeatureClosed(val id: Int): EventBus.Event()
}
