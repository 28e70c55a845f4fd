/*
 * Refreshes OAuth credentials and fetches token info through MyAccountClient's public and resource
 * APIs, reporting through callbacks from Retrofit's enqueue. A successful refresh saves the new
 * credential in TokenStorage under the slot for its token type. A token-info request that gets a
 * 401 can trigger one refresh, with the refreshed result handed to CredentialRetryHandler.
 */
package com.gallerio.internal

import com.gallerio.MoneytreeLinkConfiguration
import com.gallerio.auth.model.OAuthCredential
import com.gallerio.internal.model.TokenInfoResponse
import com.gallerio.internal.model.TokenRefreshRequest
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class TokenApi(
    private val configuration: MoneytreeLinkConfiguration,
    private val tokenStorage: TokenStorage = TokenStorage.shared,
    private val myAccountClient: MyAccountClient = MyAccountClient(configuration.linkEnvironment)
) {
    /**
     * Get Token Info
     * @param oAuthToken The access token used for the request
     */
    fun getTokenInfo(oAuthToken: OAuthCredential, onSuccess: (TokenInfoResponse) -> Unit, onError: (TokenError) -> Unit) {
        // The public entry point always permits the single refresh-and-retry on 401.
        getTokenInfo(oAuthToken, onSuccess, onError, true)
    }

    fun tokenRefresh(refreshToken: String, onSuccess: (OAuthCredential) -> Unit, onError: (TokenError) -> Unit, tokenType: LinkTokenType = LinkTokenType.Guest) {
        // The token type picks the client id sent with the refresh: Guest uses clientId, and
        // Moneytree uses sdkClientId.
        val clientId = when (tokenType) {
            LinkTokenType.Guest -> configuration.clientId
            LinkTokenType.Moneytree -> configuration.sdkClientId
        }

        myAccountClient.publicApi.refreshToken(TokenRefreshRequest(clientId, refreshToken)).enqueue(object: Callback<OAuthCredential> {
            override fun onResponse(call: Call<OAuthCredential>, response: Response<OAuthCredential>) {
                when (response.code()) {
                    200 -> {
                        // A 200 with no body counts as an unexpected response, and nothing is
                        // stored.
                        val res = response.body() ?: run { onError(TokenError.UnexpectedResponse()); return }
                        when (tokenType) {
                            // The credential is stored before onSuccess runs, so the callback
                            // already sees the saved token.
                            LinkTokenType.Guest -> tokenStorage.setGuestToken(res)
                            LinkTokenType.Moneytree -> tokenStorage.setMoneytreeToken(res)
                        }
                        onSuccess(res)

                    }
                    // Any other status, including other 2xx codes, is reported as
                    // UnexpectedResponse.
                    401 -> onError(TokenError.Unauthorized)
                    else -> onError(TokenError.UnexpectedResponse())
                }
            }

            override fun onFailure(call: Call<OAuthCredential>, t: Throwable) {
                // Network or conversion failures keep the throwable as the cause.
                onError(TokenError.UnexpectedResponse(cause = t))
            }
        })
    }

    internal fun getTokenInfo(oAuthToken: OAuthCredential, onSuccess: (TokenInfoResponse) -> Unit, onError: (TokenError) -> Unit, allowRetry: Boolean) {
        myAccountClient.resourceApi.getTokenInfo("Bearer ${oAuthToken.accessToken}").enqueue(object: Callback<TokenInfoResponse> {
            override fun onResponse(call: Call<TokenInfoResponse>, response: Response<TokenInfoResponse>) {
                val code = response.code()
                val result = response.body()
                // A 200 with a null body falls through to the final branch, as does any non-401
                // code such as 204 or 500.
                if (code == 200 && result != null) {
                    onSuccess(result)
                } else if (code == 401) {
                    if (allowRetry) {
                        // The refresh uses the credential's refresh token and the default Guest
                        // type, so the new token is saved as the guest token. A failed refresh
                        // goes straight to onError without a second attempt.
                        tokenRefresh(oAuthToken.refreshToken, CredentialRetryHandler(this@TokenApi, onSuccess, onError), onError)
                    } else {
                        // The 401 is reported as Unauthorized without another refresh.
                        onError(TokenError.Unauthorized)
                    }
                } else {
                    onError(TokenError.UnexpectedResponse(message = "Moneytree Server returned an invalid response."))
                }
            }

            override fun onFailure(call: Call<TokenInfoResponse>, error: Throwable) {
                onError(TokenError.UnexpectedResponse(cause = error))
            }
        })
    }
}
