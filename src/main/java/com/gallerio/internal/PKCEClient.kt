/*
 * Exchanges the authorization code from a redirect URL for an OAuth credential through the public
 * API. The token request body comes from CorePKCE. Results go to the caller's callbacks through
 * TokenExchangeCallback, and the in-flight call is kept so close can cancel it.
 */
package com.gallerio.internal

import android.net.Uri
import callback.TokenExchangeCallback
import com.gallerio.MoneytreeLink
import com.gallerio.auth.model.OAuthCredential
import retrofit2.Call

internal class PKCEClient(
    private val client: PublicApi = MyAccountClient(MoneytreeLink.getInstance().configuration.linkEnvironment).publicApi,
    private val pkce: CorePKCE,
) {
    private var pendingCall: Call<OAuthCredential>? = null

    fun launch(urlString: String, onSuccess: (OAuthCredential) -> Unit, onError: (Throwable) -> Unit) {
        val authCode = Uri.parse(urlString).getQueryParameter("code")

        // Without a "code" parameter no request is made, and the error goes straight to onError.
        if (authCode == null) {
            onError(IllegalArgumentException("Given callback doesn't include code."))
            return
        }

        val call = client.token(pkce.tokenRequest(authCode))

        call.enqueue(TokenExchangeCallback(onSuccess, onError))
        // Only the latest call is kept, so a second launch replaces the reference and close
        // cancels only that one.
        pendingCall = call
    }

    fun close() {
        pendingCall?.cancel()
    }
}
