/*
 * Carries a status flag and a quantity that Gson fills from the "status" and "quantity" JSON keys,
 * and makes them Parcelable so they can travel in a Bundle or Intent. The Parcel constructor must
 * read the fields in the same order that writeToParcel writes them.
 */
package com.garrorel.app.components.catalog.cart.entities

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class CartQuantityResponse(
    @SerializedName("status")
    var status: Boolean,
    @SerializedName("quantity")
    var quantity: Int
) : Parcelable {

    constructor(parcel: Parcel) : this(
        parcel.readByte() != 0.toByte(),
        parcel.readInt()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The Boolean goes in as a byte, 1 or 0, because the reading constructor treats any
        // nonzero byte as true.
        parcel.writeByte(if (status) 1 else 0)
        parcel.writeInt(quantity)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<CartQuantityResponse> {
        override fun createFromParcel(parcel: Parcel): CartQuantityResponse {
            return CartQuantityResponse(parcel)
        }

        override fun newArray(size: Int): Array<CartQuantityResponse?> {
            return arrayOfNulls(size)
        }
    }
}
