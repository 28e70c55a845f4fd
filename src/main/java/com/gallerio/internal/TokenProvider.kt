package com.gallerio.internal

import com.gallerio.auth.model.OAuthCredential

/**
 * Where the host client's token is kept.
 */
internal interface TokenProvider {
    val clientToken: OAuthCredential?

    fun hasClientAccessToken(): Boolean

    fun clearTokens()

    /**
     * Unlike clearTokens, this leaves the other stored token in place.
     */
    fun removeGuestToken()
}
