/*
 * A parcelable saga action that opens the account settings page, passing its optional email to
 * MyAccountResource.settingsUri. The email is its only state and the only value written to or read
 * from the Parcel.
 */
package com.gallerio.internal

import android.app.Activity
import android.os.Parcel
import android.os.Parcelable

internal class OpenMyAccountSettingsAction(
    private val email: String? = null
) : LinkSagaAction() {

    override fun start(activity: Activity, sagaContext: LinkSagaContext) {
        super.start(activity, MyAccountResource(sagaContext.configuration).settingsUri(email))
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        // writeString accepts null and readString returns it, so an action without an email is
        // restored with email still null.
        out.writeString(email)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<OpenMyAccountSettingsAction> =
            object : Parcelable.Creator<OpenMyAccountSettingsAction> {
                override fun createFromParcel(parcel: Parcel): OpenMyAccountSettingsAction {
                    return OpenMyAccountSettingsAction(parcel.readString())
                }

                override fun newArray(size: Int): Array<OpenMyAccountSettingsAction?> {
                    return arrayOfNulls(size)
                }
            }
    }
}
