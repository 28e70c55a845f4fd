/*
 * Adapts TokenApi to a credential callback: each call requests token info for the credential with
 * both handlers and false as the final flag.
 */
package com.gallerio.internal

import com.gallerio.auth.model.OAuthCredential
import com.gallerio.internal.model.TokenInfoResponse

internal class CredentialRetryHandler(
    private val api: TokenApi,
    private val onSuccess: (TokenInfoResponse) -> Unit,
    private val onError: (TokenError) -> Unit
) : (OAuthCredential) -> Unit {
    override fun invoke(credential: OAuthCredential) {
        api.getTokenInfo(credential, onSuccess, onError, false)
    }
}
