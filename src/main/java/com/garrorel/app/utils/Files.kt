/*
 * Fetches remote files in two ways. One downloads into the app cache and returns a VIEW intent
 * over a FileProvider Uri. The other queues a system DownloadManager job into a subfolder of the
 * public Pictures directory. Separate helpers read a remote file's length and modification time.
 * open, getFileSize and getFileDate do their network I/O on the calling thread and let IOException
 * propagate.
 */
package com.garrorel.app.utils

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.widget.Toast

import androidx.core.content.FileProvider

import com.garrorel.app.R

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

class Files {
    companion object {
        private fun getType(url: String) = url.split('.').lastOrNull() ?: "dat"

        /**
         * Copies the whole stream into the file; use closes both streams even if the copy fails.
         */
        private fun download(from: String, to: File) =
            URL(from).openStream().use { input ->
                FileOutputStream(to).use { output ->
                    input.copyTo(output)
                }
            }

        private fun createFile(name: String, context: Context) =
            resolveInside(context.cacheDir, name)

        @Throws(IOException::class)
        private fun resolveInside(base: File, name: String): File {
            val baseDir = base.canonicalFile
            val file = File(baseDir, name).canonicalFile
            // The appended separator stops a sibling such as "cache2" from passing as inside
            // "cache".
            if (!file.path.startsWith(baseDir.path + File.separator)) {
                throw IOException("Invalid file name: $name")
            }
            return file
        }

        /**
         * The authority must match a FileProvider declared for the app, or getUriForFile throws
         * IllegalArgumentException.
         */
        private fun getUri(context: Context, file: File) =
            FileProvider.getUriForFile(
                context,
                "com.garrorel.app.provider",
                file
            )

        private fun getMime(context: Context, uri: Uri) = context.contentResolver.getType(uri)

        @Throws(IOException::class)
        fun open(url: String, fileName: String, context: Context): Intent {
            val file = createFile(fileName, context)
            download(url, file)
            val uri = getUri(context, file)
            val mime = getMime(context, uri)
            return Intent().apply {
                action = Intent.ACTION_VIEW
                flags = flags or Intent.FLAG_ACTIVITY_CLEAR_TOP
                // Without this grant the viewer app could not read the content Uri.
                flags = flags or Intent.FLAG_GRANT_READ_URI_PERMISSION
                setDataAndType(uri, mime);
            }
        }

        @Throws(IOException::class)
        fun getFileSize(string: String): Int = URL(string).openConnection().run {
            try {
                connect()
                contentLength
            } finally {
                (this as? HttpURLConnection)?.disconnect()
            }
        }

        @Throws(IOException::class)
        fun getFileDate(string: String): Long = URL(string).openConnection().run {
            try {
                connect()
                lastModified
            } finally {
                (this as? HttpURLConnection)?.disconnect()
            }
        }

        fun downloadFile(
            url: String,
            fileName: String,
            context: Context,
            mimeType: String? = null,
            toastText: String? = null
        ) {
            val path =
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).absolutePath + "/CoralClub/"

            File(path).let {
                if (!it.exists())
                    // mkdir creates only the last folder level.
                    it.mkdir()
            }
            // Throws IOException before anything is queued if fileName would land outside the
            // folder.
            resolveInside(File(path), fileName)
            val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val uri = Uri.parse(url)
            val request = DownloadManager.Request(uri)
            // Restricts the job to Wi-Fi or mobile data without roaming, and keeps a notification
            // visible through completion.
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE)
                .setAllowedOverRoaming(false)
                .setTitle(fileName)
                .setMimeType(
                    mimeType ?: getMime(
                        context,
                        getUri(
                            context,
                            File(path, fileName)
                        )
                    )
                )
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(
                    Environment.DIRECTORY_PICTURES,
                    "" + File.separator + "CoralClub" + File.separator + fileName
                )
            // The download runs in the system service, so the toast appears on queueing, not on
            // completion.
            downloadManager.enqueue(request)
            Toast.makeText(context, toastText ?: context.getString(R.string.files_downloading), Toast.LENGTH_SHORT).show()
        }
    }
}
