/*
 * Adapts MoneytreeAuthCompletion to an Authorization listener: success passes on only the access
 * token, and any failure becomes UNAUTHORIZED without the original cause.
 */
package com.gallerio.auth

import com.gallerio.MoneytreeLinkException
import com.gallerio.listener.Authorization

internal class MoneytreeAuthCompletionSimple(
    private val listener: Authorization.OnCompletionListener
) : MoneytreeAuthCompletion {
    override fun onSuccess(payload: OAuthCredential) {
        listener.onSuccess(payload.accessToken)
    }

    override fun onFailure(e: Throwable) {
        listener.onError(
            MoneytreeLinkException(
                MoneytreeLinkException.Error.UNAUTHORIZED
            )
        )
    }
}
