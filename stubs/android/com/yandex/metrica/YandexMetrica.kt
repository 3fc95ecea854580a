/*
 * Stand-in for com.yandex.metrica.YandexMetrica and YandexMetricaConfig (AppMetrica, an analytics
 * service). The served SDK refuses to activate with the placeholder API key the code carries, and
 * the real key is not ours, so this plain stand-in takes its place: it keeps what the app reports
 * in memory and sends nothing anywhere.
 */
package com.yandex.metrica

import android.app.Application
import android.content.Context

class YandexMetricaConfig private constructor(val apiKey: String) {
    class Builder internal constructor(private val apiKey: String) {
        fun build() = YandexMetricaConfig(apiKey)
    }

    companion object {
        @JvmStatic
        fun newConfigBuilder(apiKey: String) = Builder(apiKey)
    }
}

object YandexMetrica {
    /** The config of the last activate call; null before it. */
    var config: YandexMetricaConfig? = null
        private set

    /** Events reported, in order: name and attributes (null for an event without any). */
    val events = ArrayList<Pair<String, Map<String, Any?>?>>()

    @JvmStatic
    fun activate(context: Context, config: YandexMetricaConfig) {
        this.config = config
    }

    @JvmStatic
    fun enableActivityAutoTracking(application: Application) {}

    @JvmStatic
    fun reportEvent(eventName: String) {
        events.add(eventName to null)
    }

    @JvmStatic
    fun reportEvent(eventName: String, attributes: Map<String, Any?>?) {
        events.add(eventName to attributes)
    }

    @JvmStatic
    fun reportUnhandledException(exception: Throwable) {
        events.add("unhandled_exception" to mapOf("exception" to exception.toString()))
    }
}
