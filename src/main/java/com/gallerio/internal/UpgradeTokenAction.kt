/*
 * An OAuth link-saga step that upgrades the stored Moneytree token. create builds it with a fresh
 * PKCE request and state nonce. perform saves both to TokenStorage.shared and opens the upgrade
 * URI in a custom tab, and onCredentialReceived stores the returned credential as the guest token.
 * Parcelling writes the state and then the PKCE request, and CREATOR reads them back in that same
 * order.
 */
package com.gallerio.internal

import android.app.Activity
import android.os.Parcel
import android.os.Parcelable

import com.gallerio.auth.model.OAuthCredential

internal class UpgradeTokenAction(
    state: String,
    pkce: CorePKCE,
) : LinkSagaOAuthAction(state, pkce) {
    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<UpgradeTokenAction> {

            override fun createFromParcel(parcel: Parcel): UpgradeTokenAction =
                UpgradeTokenAction(
                    parcel.readString()!!,
                    CorePKCE.CREATOR.createFromParcel(parcel),
                )

            override fun newArray(size: Int): Array<UpgradeTokenAction?> = arrayOfNulls(size)
        }
        fun create(pkceConfig: PKCEConfig): UpgradeTokenAction {
            val pkceReq = CorePKCE.create(pkceConfig)
            val stateNonce = StateNonce.generate()
            return UpgradeTokenAction(stateNonce, pkceReq)
        }
    }

    override fun perform(activity: Activity, sagaContext: LinkSagaContext) {
        // Both are committed synchronously before the browser tab opens.
        TokenStorage.shared.stateNonce = state
        TokenStorage.shared.pkce = pkce
        val myAccountResource = MyAccountResource(sagaContext.configuration)
        // Without a stored Moneytree token this throws before any tab opens, but after the nonce
        // and PKCE request have already been saved.
        val token = TokenStorage.shared.moneytreeToken?.accessToken ?: throw IllegalArgumentException("`accessToken` must not be null")
        val uri = myAccountResource.upgradeTokenUri(state, token, pkce)
        activity.openCustomTab(uri)
    }

    override fun onCredentialReceived(token: OAuthCredential) {
        TokenStorage.shared.setGuestToken(token)
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(state)
        pkce.writeToParcel(dest, flags)
    }

    override fun describeContents(): Int {
        return 0
    }
}
