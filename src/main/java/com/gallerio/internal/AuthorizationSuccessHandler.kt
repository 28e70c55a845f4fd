/*
 * Turns a received credential into an Authorization success call that carries only the
 * credential's access token.
 */
package com.gallerio.internal

import com.gallerio.auth.model.OAuthCredential
import com.gallerio.listener.Authorization

class AuthorizationSuccessHandler(private val completionCallback: Authorization.OnCompletionListener) : (OAuthCredential) -> Unit {
    override fun invoke(credential: OAuthCredential) {
        completionCallback.onSuccess(credential.accessToken)
    }
}
