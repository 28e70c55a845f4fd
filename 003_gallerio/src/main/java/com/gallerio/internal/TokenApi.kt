/*
 * Fetches token info and keeps the guest token usable against the MyAccount backend through
 * asynchronous Retrofit callbacks. getGuestToken returns the stored guest token when it is viable
 * and otherwise calls tokenRefresh. tokenRefresh posts the refresh token with the client id for
 * the token type, saves the returned credential in TokenStorage and only then reports success,
 * after which getGuestToken re-reads storage with retries disabled. Failures reach the caller as a
 * TokenError through onError rather than as a thrown exception.
 */
package com.gallerio.internal

import androidx.annotation.RestrictTo
import com.gallerio.MoneytreeLinkConfiguration
import com.gallerio.auth.model.OAuthCredential
import com.gallerio.internal.model.TokenInfoResponse
import com.gallerio.internal.model.TokenRefreshRequest
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The default tokenProvider reads TokenStorage.shared, so TokenStorage.init must run before this
 * class is built with defaults; otherwise the lateinit access throws.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
class TokenApi(
    private val configuration: MoneytreeLinkConfiguration,
    private val tokenProvider: TokenStorage = TokenStorage.Companion.shared,
    private val client: MyAccountClient = MyAccountClient(configuration.linkEnvironment)
) {

    fun getTokenInfo(
        oAuthToken: OAuthCredential,
        onSuccess: (TokenInfoResponse) -> Unit,
        onError: (TokenError) -> Unit
    ) {

        val api = client.resourceApi(oAuthToken.accessToken)
        // Retry on refresh is always enabled here; the internal overload lets the callback pass
        // false instead.
        api.tokenInfo
            .enqueue(
                TokenInfoCallback(
                    tokenApi = this,
                    onSuccess = onSuccess,
                    doOnRefresh = true,
                    oAuthToken = oAuthToken,
                    onError = onError
                )
            )
    }

    /**
     * Requests the token info; [canRetry] tells the callback whether it may try again.
     */
    internal fun getTokenInfo(
        oAuthToken: OAuthCredential,
        onSuccess: (TokenInfoResponse) -> Unit,
        onError: (TokenError) -> Unit,
        canRetry: Boolean
    ) {
        val api = client.resourceApi(oAuthToken.accessToken)
        api.tokenInfo
            .enqueue(
                TokenInfoCallback(
                    tokenApi = this,
                    onSuccess = onSuccess,
                    doOnRefresh = canRetry,
                    oAuthToken = oAuthToken,
                    onError = onError
                )
            )
    }

    /**
     * Gets a guest token. Will refresh as required
     */
    fun getGuestToken(
        onSuccess: (String) -> Unit,
        onError: (TokenError) -> Unit,
        canRetry: Boolean = true
    ) {
        val token = tokenProvider.clientToken

        // Without a stored token there is nothing to refresh. After one refresh attempt (canRetry
        // false), a token that is still not viable is rejected rather than refreshed again.
        if (token == null || (!canRetry && !token.isViable())) {
            onError(TokenError.Unauthorized)
            return
        }

        if (token.isViable()) {
            onSuccess(token.accessToken)
        } else {
            tokenRefresh(
                refreshToken = token.refreshToken,
                onSuccess = { getGuestToken(onSuccess, onError, false) },
                onError = onError,
                tokenType = LinkTokenType.Guest
            )
        }
    }

    fun tokenRefresh(
        refreshToken: String,
        onSuccess: (OAuthCredential) -> Unit,
        onError: (TokenError) -> Unit,
        tokenType: LinkTokenType = LinkTokenType.Guest
    ) {
        val api = client.publicApi

        // Guest refreshes use the app's clientId, and Moneytree refreshes use sdkClientId.
        val clientId = when (tokenType) {
            LinkTokenType.Guest -> configuration.clientId
            LinkTokenType.Moneytree -> configuration.sdkClientId
        }
        val request = TokenRefreshRequest(clientId, refreshToken)

        api.refreshToken(request)
            .enqueue(object : Callback<OAuthCredential> {
                override fun onResponse(
                    call: Call<OAuthCredential>,
                    response: Response<OAuthCredential>
                ) {
                    val credential = response.body()
                    if (credential != null) {
                        // A body alone is not enough, because only HTTP 200 is accepted; a 201
                        // with a body, for example, is reported as an error and nothing is stored.
                        if (response.code() != 200) {
                            onError(TokenError.UnexpectedResponse())
                        } else {
                            when (tokenType) {
                                LinkTokenType.Guest -> tokenProvider.setGuestToken(credential)
                                LinkTokenType.Moneytree ->
                                    tokenProvider.setMoneytreeToken(credential)
                            }
                            onSuccess(credential)
                        }
                    } else {
                        onError(TokenError.UnexpectedResponse())
                    }
                }

                override fun onFailure(call: Call<OAuthCredential>, t: Throwable) {
                    // Network or conversion failures keep the throwable as the error's cause so
                    // callers can inspect it.
                    onError(TokenError.UnexpectedResponse(cause = t))
                }
            })
    }
}
