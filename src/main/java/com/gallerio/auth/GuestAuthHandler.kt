/*
 * Delivers the result of the guest OAuth flow to the most recently added listener in
 * InternalHandler.authHandler, which pollLast also removes from the queue. The success path
 * ignores the payload and reads the access token from TokenStorage.shared.guestToken, so that
 * token must already be stored. Errors reach the listener as FAILED_TO_GET_VALID_RESPONSE with the
 * cause attached.
 */
package com.gallerio.auth

import android.util.Log
import com.gallerio.MoneytreeLinkException
import com.gallerio.internal.TokenStorage

internal class GuestAuthHandler : OAuthHandler {

    override fun onSuccess(payload: OAuthCredential) {
        // The listener is removed with pollLast on success as on error, so it is told only once.
        val listener = InternalHandler.authHandler.pollLast()
        if (listener != null) {
            val token = TokenStorage.shared.guestToken
            if (token != null) {
                listener.onSuccess(token.accessToken)
            } else {
                listener.onError(MoneytreeLinkException(
                        MoneytreeLinkException.Error.UNAUTHORIZED))
            }
        } else {
            Log.w("MoneytreeLinkMobile",
                    "Failed to set the token because there are no internal handlers.")
        }
    }

    override fun onError(e: Throwable) {
        Log.e("MoneytreeLinkMobile", "Failed to startAuthorizationCodeFlow the guest access", e)

        InternalHandler.authHandler.pollLast()?.run {
            onError(MoneytreeLinkException(
                    MoneytreeLinkException.Error.FAILED_TO_GET_VALID_RESPONSE, e))
        }
    }
}
