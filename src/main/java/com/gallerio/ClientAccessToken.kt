package com.gallerio

import com.gallerio.auth.OAuthToken

/**
 * The host client's access token, handed to the app in [LinkResult.Authorized].
 */
class ClientAccessToken internal constructor(
    override val accessToken: String,
    override val createdAt: Long,
    override val expiresIn: Long,
    override val resourceServer: String,
) : OAuthToken()
