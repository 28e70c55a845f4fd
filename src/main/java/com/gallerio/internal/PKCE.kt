package com.gallerio.internal

/**
 * A PKCE pair: the S256 challenge sent with the authorize URI, and the token request that proves
 * its verifier.
 */
internal interface PKCE {
    /**
     * Only the challenge is exposed here; the verifier is used only inside tokenRequest.
     */
    val codeChallenge: String

    fun tokenRequest(code: String): TokenExchangeRequest
}
