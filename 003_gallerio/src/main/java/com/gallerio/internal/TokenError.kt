package com.gallerio.internal

/**
 * Token error
 */
sealed class TokenError(message: String?, cause: Throwable?) : IllegalStateException(message, cause) {

    /**
     * Unauthorised error
     */
    object Unauthorized : TokenError("There is no valid SDK oAuth token. " +
            "Please try re-authorizing and try again.", null)

    /**
     * Unexpected response error
     */
    class UnexpectedResponse(
        message: String? = null,
        cause: Throwable? = null
    ) : TokenError(message
            ?: "An unknown error was enchanted. See child exception if one is present for more details", cause)
}
