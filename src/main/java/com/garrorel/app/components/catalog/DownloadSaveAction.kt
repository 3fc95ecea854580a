package com.garrorel.app.components.catalog

import java.net.HttpURLConnection
import java.net.URL
import kotlin.jvm.internal.Ref

/**
 * Reads the file name and MIME type of [link] from its response headers.
 */
internal class DownloadSaveAction(
    private val link: String,
    private val currentFileName: Ref.ObjectRef<String>,
    private val fileName: String,
    private val mimeType: Ref.ObjectRef<String>,
) : () -> Unit {
    /**
     * Blocks on a network round trip for the headers, so it must not run on the main thread.
     */
    override fun invoke() {
        val connection = URL(link).openConnection()
        val headers = try {
            connection.headerFields
        } finally {
            (connection as? HttpURLConnection)?.disconnect()
        }
        currentFileName.element =
            headers["Content-Disposition"]?.get(0)?.takeIf { "filename=\"" in it }
                ?.substringAfter("filename=\"")
                ?.substringBefore(".")
                ?: fileName
        // With no Content-Type header this stores an empty string.
        mimeType.element = headers["Content-Type"]?.get(0) ?: ""
    }
}
