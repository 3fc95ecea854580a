/*
 * Notification payload that Gson can fill from JSON, with the keys icon and order_id mapped to
 * imgSrc and orderId, and that can be passed between Android components as a Parcelable.
 * writeToParcel and the Parcel constructor must handle the fields in the same order, or values
 * land in the wrong properties.
 */
package com.garrorel.app.models.data

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class Notification(
        val title: String? = null,
        val message: String? = null,
        val timestamp: Long = 0,
        @SerializedName("icon") val imgSrc: String? = null,
        val isRead: Boolean = false,
        val type: Int = 0,
        @SerializedName("order_id") val orderId: String? = null
) : Parcelable {

    constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readString(),
            parcel.readLong(),
            parcel.readString(),
            parcel.readInt() != 0,
            parcel.readInt(),
            parcel.readString()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)
        parcel.writeString(message)
        parcel.writeLong(timestamp)
        parcel.writeString(imgSrc)
        // The Boolean is stored as an int, 1 for true and 0 for false; the reader treats any
        // non-zero value as true.
        parcel.writeInt(if (isRead) 1 else 0)
        parcel.writeInt(type)
        parcel.writeString(orderId)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Notification> {
        override fun createFromParcel(parcel: Parcel): Notification {
            return Notification(parcel)
        }

        override fun newArray(size: Int): Array<Notification?> {
            return arrayOfNulls(size)
        }
    }
}
