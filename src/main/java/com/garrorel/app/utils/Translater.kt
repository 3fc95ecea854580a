/*
 * Applies a chosen language to the context's resources, pairing it with the stored country or,
 * when none is stored, the country of the device's primary locale. The language last applied is
 * kept in the shared companion field.
 */
package com.garrorel.app.utils

import android.content.Context

import androidx.core.os.ConfigurationCompat

import com.garrorel.app.CoralApp

import java.util.Locale

class Translater(val context: Context) {

    companion object {
        /**
         * Shared by every instance; empty until setLocale first runs, then holds the language code
         * last applied.
         */
        var loc: String = ""
    }

    fun systemLocale(): Locale = ConfigurationCompat.getLocales(context.resources.configuration)[0]!!

    fun setLocale(locale: String = CoralApp.instance.storage.localeId) {
        loc = locale

        var countryId = CoralApp.instance.storage.countryId

        // Fall back to the device country when none is stored
        if (countryId.isEmpty()) {
            countryId = systemLocale().country
        }

        val resources = context.resources
        val displayMetrics = resources.displayMetrics
        val configuration = resources.configuration
        // The resources' own configuration object is changed in place and then pushed back, so
        // later resource lookups through this context use it.
        configuration.setLocale(Locale(locale, countryId))
        resources.updateConfiguration(configuration, displayMetrics)
    }
}
