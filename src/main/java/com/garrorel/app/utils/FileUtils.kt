/*
 * Builds a FileUriInfo for a content Uri from the ContentResolver's MIME type and the
 * OpenableColumns display name and size.
 */
package com.garrorel.app.utils

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns

import okhttp3.MediaType

object FileUtils {

    fun getFileUriInfo(context: Context, fileUri: Uri): FileUriInfo {
        // A null type falls back to generic binary, so isImage is false for it.
        val type = context.contentResolver?.getType(fileUri) ?: "application/octet-stream"
        val mediaType = MediaType.parse(type)
        val isImage = mediaType?.type()?.startsWith("image") == true
        var extension = ""
        var fileSize: Long = 0
        // When the query returns null, extension stays empty and the size stays 0.
        context.contentResolver.query(fileUri, null, null, null, null)?.let { cursor ->
            cursor.moveToFirst()
            val name = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME))
            // The extension is the text after the last dot, e.g. "report.pdf" gives "pdf", and a
            // name without a dot is kept whole.
            val nameLen = name.lastIndexOf(".") + 1
            extension = name.substring(nameLen)
            fileSize = cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE))
            cursor.close()
        }
        return FileUriInfo(fileUri, extension, isImage, fileSize)
    }

}
