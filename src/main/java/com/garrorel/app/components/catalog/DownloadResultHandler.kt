/*
 * Download callback that ignores its Unit argument and starts Files.downloadFile with the link,
 * the shared file name and the MIME type.
 */
package com.garrorel.app.components.catalog

import android.content.Context
import com.garrorel.app.R
import com.garrorel.app.utils.Files
import kotlin.jvm.internal.Ref

internal class DownloadResultHandler(
    private val link: String,
    private val currentFileName: Ref.ObjectRef<String>,
    private val context: Context,
    private val mimeType: Ref.ObjectRef<String>,
) : (Unit) -> Unit {
    override fun invoke(it: Unit) {
        // Both refs are read only at this point, so it uses whatever DownloadSaveAction stored in
        // them beforehand.
        Files.downloadFile(
            link,
            currentFileName.element,
            context,
            mimeType.element,
            context.getString(R.string.files_downloading),
        )
    }
}
