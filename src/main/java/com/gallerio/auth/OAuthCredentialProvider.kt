package com.gallerio.auth

import com.gallerio.listener.Authorization

/**
 * This is provider interface for getting access token and setup token.
 */
interface OAuthCredentialProvider {

    /**
     * Get access token or start the corresponding flow.
     */
    fun getToken(listener: Authorization.OnCompletionListener)
}
