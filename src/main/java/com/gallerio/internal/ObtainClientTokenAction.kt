/*
 * Starts the client-token authorize flow in a custom tab. It first saves its state nonce and PKCE
 * in shared token storage, then opens clientTokenAuthUri built from the saga options. The
 * credential that comes back is kept with setGuestToken. Parcel order is the nonce and then the
 * PKCE, and CREATOR reads them back in the same order.
 */
package com.gallerio.internal

import android.app.Activity
import android.os.Parcel
import android.os.Parcelable
import com.gallerio.auth.model.OAuthCredential

internal class ObtainClientTokenAction(
    val stateNonce: String,
    pkce: CorePKCE
) : LinkSagaOAuthAction(stateNonce, pkce) {

    override fun perform(activity: Activity, sagaContext: LinkSagaContext) {
        // These are stored before the tab opens, so the redirect handling can find the nonce and
        // PKCE this URI was built with.
        TokenStorage.shared.stateNonce = stateNonce
        TokenStorage.shared.pkce = pkce
        with(sagaContext) {
            // Region, sign-up choice, email and forceLogout all come from the saga options.
            activity.openCustomTab(MyAccountResource(configuration).clientTokenAuthUri(
                state = stateNonce,
                country = options.region,
                pkceValue = pkce,
                presentSignUp = options.presentSignUp,
                userEmail = options.userEmail,
                forceLogout = options.forceLogout
            ))
        }
    }

    override fun onCredentialReceived(token: OAuthCredential) {
        TokenStorage.shared.setGuestToken(token)
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(stateNonce)
        pkce.writeToParcel(parcel, flags)
    }

    companion object {
        /**
         * The companion builds a fresh nonce and PKCE for each new action.
         */
        fun create(pkceConfig: PKCEConfig) = ObtainClientTokenAction(StateNonce.generate(), CorePKCE.create(pkceConfig))

        @JvmField
        val CREATOR: Parcelable.Creator<ObtainClientTokenAction> = object : Parcelable.Creator<ObtainClientTokenAction> {
            override fun createFromParcel(parcel: Parcel): ObtainClientTokenAction {
                // The read order matches writeToParcel. A missing nonce throws.
                return ObtainClientTokenAction(parcel.readString()!!, CorePKCE.CREATOR.createFromParcel(parcel))
            }

            override fun newArray(size: Int): Array<ObtainClientTokenAction?> {
                return arrayOfNulls(size)
            }
        }
    }

}
