package com.gallerio.internal

import android.os.Parcel
import android.os.Parcelable
import com.gallerio.Region

/**
 * Contains the options that can be used to customize the Link flow.
 *
 * @param userEmail An address of the user requesting the link operation.
 * @param region Specifies the country site of the user.
 * @param forceLogout Forces the currently signed-in user to sign out from the web session.
 * @param presentSignUp Opens the sign up page instead of the login page.
 */
internal class LinkOptions(
    val userEmail: String? = null,
    val region: Region? = null,
    val forceLogout: Boolean = false,
    val presentSignUp: Boolean = false,
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Field order here is the wire format: createFromParcel reads userEmail, a region flag, the
     * region name only when the flag is 1, then the two booleans.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(userEmail)
        // A null region writes only the 0 flag, so the reader must not read a name afterwards.
        if (region == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            // Stored by enum name, so renaming a Region constant breaks parcels written before the
            // rename.
            dest.writeString(region.name)
        }
        dest.writeInt(if (forceLogout) { 1 } else { 0 })
        dest.writeInt(if (presentSignUp) { 1 } else { 0 })
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<LinkOptions> = object : Parcelable.Creator<LinkOptions> {

            override fun newArray(size: Int): Array<LinkOptions?> {
                return arrayOfNulls(size)
            }

            override fun createFromParcel(parcel: Parcel): LinkOptions {
                val userEmail = parcel.readString()
                // The presence flag written above; any nonzero value means a name follows.
                val regionFlag = parcel.readInt()
                val region = if (regionFlag != 0) {
                    // valueOf throws if the name no longer matches a Region constant.
                    Region.valueOf(parcel.readString()!!)
                } else {
                    null
                }
                // Booleans travel as ints; any nonzero value reads as true.
                val forceLogout = parcel.readInt() != 0
                val presentSignUp = parcel.readInt() != 0
                return LinkOptions(userEmail, region, forceLogout, presentSignUp)
            }
        }
    }
}
