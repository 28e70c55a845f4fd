/*
 * Starts an authorization round trip in the browser. create makes a fresh state nonce and PKCE
 * pair, execute saves both in the shared TokenStorage and opens the account confirmation URI built
 * from them, and storeGuestToken keeps the returned credential in that same storage. Later steps,
 * such as ConsumeMagicLinkAction, read the state and PKCE back from TokenStorage.
 */
package com.gallerio.internal

import android.app.Activity
import android.net.Uri
import com.gallerio.auth.model.OAuthCredential
import kotlinx.parcelize.Parcelize

@Parcelize
internal class ClientAuthorizationAction(
    val state: String,
    val pkce: CorePKCE
) : LinkSagaOAuthAction(state = state, pkce = pkce) {

    override fun execute(activity: Activity, sagaContext: LinkSagaContext) {
        // These are stored before the browser opens, so the values are still there to check
        // against when the app is reopened through the link.
        TokenStorage.shared.stateNonce = state
        TokenStorage.shared.pkce = pkce

        val options = sagaContext.options
        val accountResource = MyAccountResource(sagaContext.preferences(activity), sagaContext.configuration)
        val myAccountAuthUri: Uri = accountResource.authConfirmationUri(
            state,
            options.region,
            pkce
        )
        openUri(activity, myAccountAuthUri)
    }

    override fun storeGuestToken(token: OAuthCredential) {
        TokenStorage.shared.guestToken = token
    }

    companion object {
        /**
         * Each call gives a new state nonce and a new PKCE pair, so two actions never share
         * values.
         */
        fun create(pkceConfig: PKCEConfig): ClientAuthorizationAction {
            val state = StateNonce.generate()
            return ClientAuthorizationAction(
                state = state,
                pkce = CorePKCE.create(pkceConfig)
            )
        }

        const val name = "ObtainMoneytreeTokenAction"
    }

}
