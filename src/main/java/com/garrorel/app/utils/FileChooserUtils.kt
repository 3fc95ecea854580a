package com.garrorel.app.utils

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream

object FileChooserUtils {

    /**
     * The file behind a picked URI: a file:// URI is used in place; content is copied into the
     * app's cache under its display name, so it can be uploaded as a file.
     */
    @Throws(FileNotFoundException::class)
    fun getFile(context: Context?, uri: Uri?): File {
        if (context == null || uri == null) {
            throw FileNotFoundException(uri.toString())
        }
        if (uri.scheme == ContentResolver.SCHEME_FILE) {
            return File(uri.path ?: throw FileNotFoundException(uri.toString()))
        }
        // Only the last name part is kept, so a display name can't point outside the cache.
        val name = File(getDisplayName(context, uri) ?: uri.lastPathSegment ?: "").name
            .takeUnless { it.isEmpty() || it == "." || it == ".." } ?: "file"
        val file = File(context.cacheDir, name)
        val input = context.contentResolver.openInputStream(uri) ?: throw FileNotFoundException(uri.toString())
        input.use { source ->
            FileOutputStream(file).use { target -> source.copyTo(target) }
        }
        return file
    }

    private fun getDisplayName(context: Context, uri: Uri): String? =
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        }
}
