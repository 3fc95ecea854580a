/*
 * Five locale constants whose lower-case names read as the language codes themselves.
 */
package com.garrorel.app.models.enums

enum class Locales {
    ru,
    en,
    de,
    pl,
    ro
}
