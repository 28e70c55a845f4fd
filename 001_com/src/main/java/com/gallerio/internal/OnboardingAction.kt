/*
 * Defines the onboarding step as a parcelable saga action. It stores its PKCE value and state
 * nonce in the shared TokenStorage, opens the onboard URI built by MyAccountResource, and saves
 * the credential it later receives as the guest token. create builds an instance with a fresh PKCE
 * value and state nonce, and CREATOR rebuilds one from a Parcel.
 */
package com.gallerio.internal

import android.app.Activity
import android.os.Parcel
import android.os.Parcelable

import com.gallerio.Region
import com.gallerio.auth.model.OAuthCredential

internal class OnboardingAction(
    val pkce: CorePKCE,
    val email: String,
    val region: Region,
    val state: String
) : LinkSagaOAuthAction(state, pkce) {
    override fun start(activity: Activity, sagaContext: LinkSagaContext) {
        TokenStorage.shared.pkce = pkce

        val onboardUri = MyAccountResource(sagaContext.configuration)
            .onboardUri(
                email,
                state,
                region,
                pkce
            )

        TokenStorage.shared.stateNonce = state
        super.start(activity, onboardUri)
    }

    override fun storeToken(token: OAuthCredential) {
        TokenStorage.shared.guestToken = token
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The write order must match createFromParcel: PKCE, email, region name, state. The region is
     * stored by its enum name and restored with valueOf, so renaming a Region constant breaks
     * restoring an action parcelled under the old name.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        pkce.writeToParcel(out, flags)
        out.writeString(email)
        out.writeString(region.name)
        out.writeString(state)
    }

    companion object {
        fun create(pkceConfig: PKCEConfig, email: String, region: Region) =
            OnboardingAction(
                CorePKCE.create(pkceConfig),
                email,
                region,
                StateNonce.generate()
            )

        @JvmField
        val CREATOR: Parcelable.Creator<OnboardingAction> = object : Parcelable.Creator<OnboardingAction> {
            // Each readString is cast to a non-null String, so a null in any slot throws instead
            // of producing an action.
            override fun createFromParcel(parcel: Parcel) = OnboardingAction(
                CorePKCE.CREATOR.createFromParcel(parcel),
                parcel.readString() as String,
                Region.valueOf(parcel.readString() as String),
                parcel.readString() as String
            )

            override fun newArray(size: Int) = arrayOfNulls<OnboardingAction?>(size)
        }
    }
}
