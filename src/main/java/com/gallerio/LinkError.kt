package com.gallerio

/**
 * What went wrong in a Link operation; carried by [MoneytreeLinkException].
 */
enum class LinkError {
    /**
     * Each constant's name becomes the MoneytreeLinkException message, so renaming one changes
     * that text.
     */
    UNAUTHORIZED,
    FAILED_TO_GET_VALID_RESPONSE,
    BROWSER_NOT_SUPPORTED,
    FUNCTION_IS_NOT_AVAILABLE,
    SERVER_ERROR,
    INVALID_DEEP_LINK_URL,
    UNKNOWN_ERROR,
    CLIENT_SCOPES_DENIED,
}
