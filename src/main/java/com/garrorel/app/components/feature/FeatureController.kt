/*
 * Keeps the visible feature entries from FeatureLoaded events and opens one shared FeatureScreen
 * with the entries whose page matches a requested screen id. A CheckFeature that arrives while the
 * list is empty is stored and replayed when the next list arrives. FeatureClosed removes the entry
 * with that id, and Logout drops both the list and any stored request.
 */
package com.garrorel.app.components.feature

import com.garrorel.app.components.auth.AuthEvents
import com.garrorel.app.core.BaseController
import com.garrorel.app.core.BaseScreen
import com.garrorel.app.core.events.EventBus
import com.garrorel.app.models.data.FeatureResponse

class FeatureController : BaseController() {

    private val screen: FeatureScreen by lazy { FeatureScreen(storage) }
    /**
     * Holds only entries with isVisible == true, and shrinks as FeatureClosed events remove
     * features the user has seen.
     */
    private var featureList: MutableList<FeatureResponse> = mutableListOf()
    // Screen to check once the feature list has been loaded
    private var uncheckedScreenId: String? = null

    override fun run() {
        isStoppable = false
        eventManager.listen(FeatureEvents.CheckFeature::class.java)
        eventManager.listen(FeatureEvents.FeatureLoaded::class.java)
        eventManager.listen(FeatureEvents.FeatureClosed::class.java)
        eventManager.listen(AuthEvents.Logout::class.java)
    }

    override fun handleEvents(event: EventBus.Event) {
        when (event) {
            is FeatureEvents.FeatureClosed -> {
                val find = featureList.find { it.id == event.id }
                find?.let {
                    featureList.remove(it)
                }
            }

            is FeatureEvents.CheckFeature -> {
                // An empty list counts as not loaded, so the id is stored for later. A second
                // early request overwrites the first, and once every feature has been closed, new
                // requests are only stored.
                if (featureList.isEmpty()) {
                    uncheckedScreenId = event.screenId
                } else {
                    checkFeature(event.screenId)
                }
            }

            is FeatureEvents.FeatureLoaded -> {
                featureList.clear()
                featureList.addAll(event.featureList.filter { it.isVisible == true })
                // Replays the stored request against the new list, then clears it so it runs once.
                uncheckedScreenId?.let { screenId ->
                    checkFeature(screenId)
                    uncheckedScreenId = null
                }
            }

            is AuthEvents.Logout -> {
                featureList.clear()
                uncheckedScreenId = null
            }

            else -> Unit
        }
    }

    override fun createScreen(screenTag: String): BaseScreen {
        return screen
    }

    private fun checkFeature(screenId: String) {
        // The page match ignores case, so a page of "Home" matches a screen id of "home".
        val screenIds = featureList.filter {
            it.page.equals(screenId, true)
        }
        // With no matching entries, no screen is opened.
        if (screenIds.isNotEmpty()) {
            // The features must be assigned before openScreen, because FeatureScreen reads this
            // lateinit property when its view is created.
            screen.features = screenIds
            openScreen(screen::class.java.name)
        }
    }
}
