/*
 * Logs a warning, then maps a TokenError to a LinkError for the callback: Unauthorized becomes
 * UNAUTHORIZED, and every other error becomes FAILED_TO_GET_VALID_RESPONSE.
 */
package com.gallerio.internal

import android.util.Log
import com.gallerio.LinkError
import com.gallerio.OnTokenInfoCallback

internal class TokenInfoErrorHandler(
    private val callback: OnTokenInfoCallback
) : (TokenError) -> Unit {
    private fun handleError(error: TokenError) {
        Log.w("MoneytreeLinkImpl", "Failed to get token info\n$error")
        val linkError = if (error is TokenError.Unauthorized) {
            LinkError.UNAUTHORIZED
        } else {
            LinkError.FAILED_TO_GET_VALID_RESPONSE
        }
        callback.onError(linkError)
    }

    override fun invoke(error: TokenError) {
        handleError(error)
    }
}
