/*
 * A parcelable saga action that opens the authorize URI for the SDK's own token in a custom tab
 * and stores the resulting credential with setMoneytreeToken. perform saves the state nonce and
 * PKCE value to TokenStorage before opening the tab. It takes region, sign-up choice and email
 * from the saga options.
 */
package com.gallerio.internal

import android.app.Activity
import android.os.Parcel
import android.os.Parcelable

import com.gallerio.auth.model.OAuthCredential

internal class ObtainMoneytreeTokenAction(
    state: String,
    pkce: CorePKCE
) : LinkSagaOAuthAction(state, pkce) {

    override fun perform(activity: Activity, sagaContext: LinkSagaContext) {
        TokenStorage.shared.stateNonce = state
        TokenStorage.shared.pkce = pkce

        val mtTokenExchangeUri =
            MyAccountResource(sagaContext.configuration).mtTokenExchangeUri(
                sagaContext.configuration.sdkClientId,
                state,
                sagaContext.options.region,
                pkce,
                sagaContext.options.presentSignUp,
                sagaContext.options.userEmail
            )

        activity.openCustomTab(mtTokenExchangeUri)
    }

    override fun onCredentialReceived(token: OAuthCredential) {
        TokenStorage.shared.setMoneytreeToken(token)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The order is state, then PKCE, which is the reverse of OnboardingAction. createFromParcel
     * must read in this same order.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(state)
        pkce.writeToParcel(out, flags)
    }

    companion object {
        fun create(pkceConfig: PKCEConfig) = ObtainMoneytreeTokenAction(
            StateNonce.generate(),
            CorePKCE.create(pkceConfig)
        )

        @JvmField
        val CREATOR: Parcelable.Creator<ObtainMoneytreeTokenAction> = object : Parcelable.Creator<ObtainMoneytreeTokenAction> {
            override fun createFromParcel(parcel: Parcel) = ObtainMoneytreeTokenAction(
                parcel.readString()!!,
                CorePKCE.CREATOR.createFromParcel(parcel)
            )

            override fun newArray(size: Int) = arrayOfNulls<ObtainMoneytreeTokenAction?>(size)
        }
    }
}
