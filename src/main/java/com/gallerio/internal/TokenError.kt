/*
 * Sealed hierarchy of token failures, all IllegalStateExceptions: a single shared Unauthorized
 * instance, and UnexpectedResponse, which falls back to a generic message when none is given.
 */
package com.gallerio.internal

sealed class TokenError(message: String?, cause: Throwable? = null): IllegalStateException(message, cause) {
    object Unauthorized : TokenError("No valid SDK OAuth token is available. Please try re-authorizing.")
    class UnexpectedResponse(
        message: String? = null,
        cause: Throwable? = null
    ) : TokenError(message ?: "Unknown error. See child exception, if one is present, for more details.", cause)
}
