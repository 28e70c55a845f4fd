/*
 * Opens the onboarding page in a custom tab for the email and region in the saga options, using a
 * PKCE and state the caller supplies. The returned credential is saved with setGuestToken. Unlike
 * the other actions, the parcel holds the PKCE first and the state second, and CREATOR mirrors
 * that order.
 */
package com.gallerio.internal

import android.app.Activity
import android.os.Parcel
import android.os.Parcelable
import com.gallerio.auth.model.OAuthCredential

internal class OnboardingAction(pkce: CorePKCE, state: String) : LinkSagaOAuthAction(state, pkce) {
    override fun perform(activity: Activity, sagaContext: LinkSagaContext) {
        TokenStorage.shared.pkce = pkce
        // userEmail and region must be set, or the non-null assertions throw. If that happens, the
        // PKCE from the line above is already stored but the nonce is not.
        val uri = with(sagaContext) { MyAccountResource(configuration).onboardUri(options.userEmail!!, state, options.region!!, pkce) }
        TokenStorage.shared.stateNonce = state
        activity.openCustomTab(uri)
    }

    override fun onCredentialReceived(token: OAuthCredential) {
        TokenStorage.shared.setGuestToken(token)
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        pkce.writeToParcel(parcel, flags)
        parcel.writeString(state)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<OnboardingAction> = object : Parcelable.Creator<OnboardingAction> {
            override fun createFromParcel(parcel: Parcel): OnboardingAction {
                // The PKCE is read before the state, matching writeToParcel.
                return OnboardingAction(CorePKCE.CREATOR.createFromParcel(parcel), parcel.readString()!!)
            }

            override fun newArray(size: Int): Array<OnboardingAction?> {
                return arrayOfNulls(size)
            }
        }
    }
}
