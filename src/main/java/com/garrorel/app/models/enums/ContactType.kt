/*
 * Pairs each contact channel with a provider label, where OTHER reads its label from app resources
 * instead of a literal.
 */
package com.garrorel.app.models.enums

import com.garrorel.app.CoralApp
import com.garrorel.app.R

enum class ContactType(val provider: String) {
    PHONE(""),
    EMAIL("Email"),
    TELEGRAM("Telegram"),
    TELEGRAM_BOT("Telegram bot"),
    WHATS_APP("WhatsApp"),
    VIBER("Viber"),
    SKYPE("Skype"),
    FACEBOOK("Facebook messenger"),
    /**
     * Evaluated once when the enum class loads, so CoralApp.instance must already exist and the
     * label keeps the locale in force at that moment.
     */
    OTHER(CoralApp.instance.getResourceString("lead_edit_contact_ttl_hint"))
}
