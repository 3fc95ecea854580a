/*
 * Defines events sent over EventBus, each one asking for a specific screen to open; all but the
 * privacy event carry a URL plus a title that defaults to an empty string.
 */
package com.garrorel.app.components.web

import com.garrorel.app.core.events.EventBus

class WebEvents() {
    class OpenUrlScreen(val url: String, val title: String = "") : EventBus.Event()
    class OpenProfileSwitchScreen(val url: String, val title: String = "") : EventBus.Event()
    class OpenCalendarScreen(val url: String, val title: String = "") : EventBus.Event()
    class OpenNewsScreen(val url: String, val title: String = "") : EventBus.Event()
    /**
     * Carries no URL: the content arrives as text with an Int version and an args string, and
     * title still defaults to empty.
     */
    class OpenPrivacyScreen(val title: String = "", val text: String, val version: Int, val args: String) : EventBus.Event()
    class OpenSliderProductScreen(val url: String , val title: String = "") : EventBus.Event()
    class OpenOpportunitiesScreen(val url: String, val title: String = "") : EventBus.Event()
    class OpenHelpScreen(val url: String, val title: String = "") : EventBus.Event()
    class OpenAboutCompanyScreen(val url: String, val title: String = "") : EventBus.Event()
    class OpenMyPromoScreen(val url: String, val title: String = "") : EventBus.Event()
    class OpenSubscriptionsScreen(val url: String, val title: String = "") : EventBus.Event()
    class OpenGetPasswordScreen(val url: String , val title: String = "") : EventBus.Event()

}
