/*
 * Sends each HTTP logging message to Timber at info level under the "API" tag.
 */
package com.garrorel.app.backend

import okhttp3.logging.HttpLoggingInterceptor
import timber.log.Timber

object ApiLogger: HttpLoggingInterceptor.Logger {

    override fun log(message: String) {
        Timber.tag("API").i(message)
    }

}
