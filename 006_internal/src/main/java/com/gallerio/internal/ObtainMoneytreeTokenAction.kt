/*
 * Runs an OAuth authorization-code flow for a token under the SDK's own client id. It saves a
 * fresh state nonce and PKCE in shared token storage, opens the token-exchange authorize URI, and
 * keeps the returned credential as the moneytree token. The action is Parcelable: writeToParcel
 * writes the nonce and then the PKCE, and CREATOR reads them back in that same order, so the two
 * must change together.
 */
package com.gallerio.internal

import android.app.Activity
import android.os.Parcel
import android.os.Parcelable
import com.gallerio.auth.model.OAuthCredential

internal class ObtainMoneytreeTokenAction(
    override val stateNonce: String,
    override val pkce: CorePKCE
) : LinkSagaOAuthAction(stateNonce, pkce) {
    override fun launch(activity: Activity, sagaContext: LinkSagaContext) {
        // Both are saved before the URI opens, so they are already in shared storage when the
        // browser redirects back.
        TokenStorage.shared.stateNonce = stateNonce
        TokenStorage.shared.pkce = pkce
        with(sagaContext) {
            launchUri(
                activity,
                MyAccountResource(configuration).mtTokenExchangeUri(
                    sdkClientId = configuration.sdkClientId,
                    state = stateNonce,
                    region = options.region,
                    pkceValue = pkce,
                    presentSignUp = options.presentSignUp,
                    userEmail = options.userEmail
                )
            )
        }
    }

    override fun storeToken(token: OAuthCredential) {
        TokenStorage.shared.moneytreeToken = token
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(stateNonce)
        pkce.writeToParcel(parcel, flags)
    }

    companion object {
        /**
         * Each call makes a new nonce and a new PKCE from the given config.
         */
        fun create(pkceConfig: PKCEConfig) = ObtainMoneytreeTokenAction(StateNonce.generate(), CorePKCE.create(pkceConfig))

        @JvmField
        val CREATOR: Parcelable.Creator<ObtainMoneytreeTokenAction> = object : Parcelable.Creator<ObtainMoneytreeTokenAction> {
            override fun createFromParcel(parcel: Parcel): ObtainMoneytreeTokenAction {
                // Reads in the same order writeToParcel wrote; a null nonce throws here through
                // the non-null assertion.
                return ObtainMoneytreeTokenAction(parcel.readString()!!, CorePKCE.CREATOR.createFromParcel(parcel))
            }

            override fun newArray(size: Int): Array<ObtainMoneytreeTokenAction?> {
                return arrayOfNulls(size)
            }
        }
    }
}
