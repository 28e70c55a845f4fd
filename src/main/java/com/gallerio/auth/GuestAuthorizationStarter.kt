/*
 * Begins the guest authorization web flow when its onSuccess is called, and ignores the payload it
 * receives. It installs a StateManager handler, appends a core PKCE config built from the client
 * id and custom scheme prefix, settles the state and opens the GuestServiceResource confirmation
 * URI in the router's web view. Each call replaces StateManager.authHandler and adds one more PKCE
 * entry.
 */
package com.gallerio.auth

import android.content.SharedPreferences
import com.gallerio.MoneytreeLinkConfiguration
import com.gallerio.Region
import com.gallerio.internal.CorePKCE
import com.gallerio.internal.GuestServiceResource
import com.gallerio.internal.OAuthFlowRouter
import com.gallerio.internal.PKCEConfig
import com.gallerio.internal.StateManager
import com.gallerio.internal.TokenStorage

class GuestAuthorizationStarter(
    private val configuration: MoneytreeLinkConfiguration,
    private val preferences: SharedPreferences,
    private val router: OAuthFlowRouter,
    private val country: Region?,
    private val clientState: String? = null
) : MoneytreeAuthCompletion {
    override fun onFailure(e: Throwable) {
    }

    override fun onSuccess(payload: OAuthCredential) {
        // start core oauth
        val handler = GuestAuthHandler()
        // The guest token is stored before delegating because GuestAuthHandler.onSuccess reads it
        // back from TokenStorage rather than from the payload; on error the storage is cleared
        // first.
        StateManager.authHandler = object : OAuthHandler {
            override fun onSuccess(payload: OAuthCredential) {
                TokenStorage.shared.guestToken = payload
                handler.onSuccess(payload)
            }

            override fun onError(e: Throwable) {
                TokenStorage.shared.clear()
                handler.onError(e)
            }
        }

        // add core oauth to pkce object
        StateManager.pkceObject.add(
            CorePKCE(
                PKCEConfig(
                    configuration.clientId,
                    "${configuration.customSchemeUriPrefix}core/oauth"
                )
            )
        )

        // generate state if the client is not supplied
        val state = clientState ?: StateManager.generate().also {
            // Only a generated state is saved in StateManager.state; a client-supplied state goes
            // into the URI without being stored here.
            StateManager.state = it
        }

        val uri = GuestServiceResource(preferences, configuration).authConfirmationUri(
            state,
            country,
            StateManager.pkceObject
        )
        router.openWebView(uri)
    }

}
