/*
 * Parcelable record of a chosen file's Uri, extension, image flag and byte size, so it can travel
 * in Intents or Bundles. writeToParcel and the private Parcel constructor must use the same field
 * order: Uri, extension, flag as 1 or 0, then size.
 */
package com.garrorel.app.utils

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

class FileUriInfo(
    val uri: Uri,
    val extension: String,
    val isImage: Boolean,
    val size: Long
) :
    Parcelable {
    private constructor(parcel: Parcel) : this(
        uri = parcel.readParcelable(FileUriInfo::class.java.classLoader)!!,
        extension = parcel.readString()!!,
        isImage = parcel.readInt() != 0,
        size = parcel.readLong()
    )

    /**
     * Uses 1024 bytes per kb and switches to mb at 1000 kb; 512000 bytes gives "500.0 kb" and
     * 2097152 gives "2.0 mb".
     */
    fun formatSize(): String {
        val sizeKb = size  / 1024.0
        if (sizeKb < 1000)
            return String.format("%.1f kb", sizeKb)
        val sizeMb = sizeKb / 1024.0
        return String.format("%.1f mb", sizeMb)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(uri, flags)
        parcel.writeString(extension)
        parcel.writeInt(if (isImage) 1 else 0)
        parcel.writeLong(size)
    }

    companion object CREATOR : Parcelable.Creator<FileUriInfo> {
        override fun createFromParcel(parcel: Parcel): FileUriInfo {
            return FileUriInfo(parcel)
        }

        override fun newArray(size: Int): Array<FileUriInfo?> {
            return arrayOfNulls(size)
        }
    }
}
