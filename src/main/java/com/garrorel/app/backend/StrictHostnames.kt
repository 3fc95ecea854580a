/*
 * Checks hostnames by delegating each call to the platform's default HttpsURLConnection verifier,
 * adding no rules of its own.
 */
package com.garrorel.app.backend

import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSession

object StrictHostnames : HostnameVerifier {

    override fun verify(hostname: String?, session: SSLSession?): Boolean  =
        HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)
}
