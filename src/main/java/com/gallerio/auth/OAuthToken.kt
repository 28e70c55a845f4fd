/*
 * Base for tokens that expose expiry fields and a near-expiry check.
 */
package com.gallerio.auth

import java.util.concurrent.TimeUnit

abstract class OAuthToken {

    abstract val accessToken: String

    abstract val createdAt: Long

    abstract val expiresIn: Long

    abstract val resourceServer: String

    /**
     * With createdAt 1000 and expiresIn 3600 seconds, the result is true once the clock passes
     * 4,300,000 ms.
     */
    fun isAlmostExpired(): Boolean {
        return (TimeUnit.SECONDS.toMillis(createdAt + expiresIn)
                - TimeUnit.MINUTES.toMillis(5)
                < System.currentTimeMillis())
    }
}
