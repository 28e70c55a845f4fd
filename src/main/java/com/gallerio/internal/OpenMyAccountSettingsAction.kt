/*
 * Opens the account settings page in a custom tab with a freshly generated state nonce and the
 * optional user email. The nonce is saved in shared token storage. The action itself holds no
 * fields, so its parcel carries one placeholder int that createFromParcel reads back, keeping the
 * parcel position consistent.
 */
package com.gallerio.internal

import android.app.Activity
import android.os.Parcel
import android.os.Parcelable

internal class OpenMyAccountSettingsAction : LinkSagaAction() {
    override fun perform(activity: Activity, sagaContext: LinkSagaContext) {
        val uri = with(sagaContext) {
            // also stores the nonce before it is passed on, so storage holds the exact value in
            // the URI. Each perform replaces any earlier nonce.
            MyAccountResource(configuration).settingsUri(options.userEmail, StateNonce.generate().also { TokenStorage.shared.stateNonce = it })
        }

        activity.openCustomTab(uri)
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(1) // the action has no state; a placeholder value is written
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<OpenMyAccountSettingsAction> =
            object : Parcelable.Creator<OpenMyAccountSettingsAction> {
                override fun createFromParcel(parcel: Parcel): OpenMyAccountSettingsAction {
                    parcel.readInt() // placeholder value, see writeToParcel
                    return OpenMyAccountSettingsAction()
                }

                override fun newArray(size: Int): Array<OpenMyAccountSettingsAction?> = arrayOfNulls(size)
            }
    }
}
