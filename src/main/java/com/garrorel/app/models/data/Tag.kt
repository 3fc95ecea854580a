/*
 * Id and name tag that can travel in an Android Parcel. The parcel constructor must read the
 * fields in the same order writeToParcel writes them: int first, then string.
 */
package com.garrorel.app.models.data

import android.os.Parcel
import android.os.Parcelable

data class Tag(
    var id: Int,
    var name: String
) : Parcelable {
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString().toString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(name)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Tag> {
        override fun createFromParcel(parcel: Parcel): Tag {
            return Tag(parcel)
        }

        override fun newArray(size: Int): Array<Tag?> {
            return arrayOfNulls(size)
        }
    }
}
