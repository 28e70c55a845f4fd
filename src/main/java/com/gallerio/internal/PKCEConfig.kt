/*
 * Carries a client id and redirect URI that can be both serialized and passed through a Parcel.
 */
package com.gallerio.internal

import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.Serializable

@Serializable
internal class PKCEConfig(val clientId: String, val redirectUri: String) : Parcelable {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Fields are written in the same order createFromParcel reads them; changing one order
        // alone swaps the values.
        dest.writeString(clientId)
        dest.writeString(redirectUri)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<PKCEConfig> {
            override fun createFromParcel(parcel: Parcel) = PKCEConfig(
                parcel.readString()!!,
                parcel.readString()!!
            )

            override fun newArray(size: Int): Array<PKCEConfig?> = arrayOfNulls(size)
        }
    }
}
