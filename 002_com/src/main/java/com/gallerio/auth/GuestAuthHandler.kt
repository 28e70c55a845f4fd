package com.gallerio.auth

import android.util.Log
import com.gallerio.MoneytreeLinkException
import com.gallerio.internal.TokenStorage

internal class GuestAuthHandler : OAuthHandler {

    override fun onSuccess(payload: OAuthCredential) {
        // The listener is only peeked, not removed, on success, so it stays on the deque; onError
        // removes it with pollLast.
        val listener = InternalHandler.authHandler.peekLast()
        if (listener != null) {
            val token = TokenStorage.shared.guestToken
            // No guest token stored means the caller gets UNAUTHORIZED rather than a null access
            // token.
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
