/*
 * Finishes a Moneytree OAuth flow. On success it stores the credential as the Moneytree token,
 * passes the access token and resource server to the optional plugin, and then notifies the
 * completion.
 */
package com.gallerio.auth

import android.util.Log
import com.gallerio.MoneytreeLinkException
import com.gallerio.internal.TokenStorage
import com.gallerio.listener.LifecycleListenerPlugin

internal class MoneytreeAuthHandler(
    private val delegate: LifecycleListenerPlugin?,
    private val completion: MoneytreeAuthCompletion
) : OAuthHandler {
    override fun onSuccess(payload: OAuthCredential) {
        TokenStorage.shared.moneytreeToken = payload
        delegate?.supply(payload.accessToken, payload.resourceServer)
        completion.onSuccess(payload)
    }

    override fun onError(e: Throwable) {
        Log.w(
            "MoneytreeLinkMobile",
            "Failed to startAuthorizationCodeFlow the guest access", e
        )
        TokenStorage.shared.clear()
        // After token storage is cleared, a failure is reported twice: to the newest queued
        // listener, if there is one, and to the completion.
        InternalHandler.authHandler.pollLast()?.run {
            onError(
                MoneytreeLinkException(
                    MoneytreeLinkException.Error.FAILED_TO_GET_VALID_RESPONSE, e
                )
            )
        }
        completion.onFailure(e)
    }
}
