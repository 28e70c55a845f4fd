/*
 * Serializable OAuth credential whose fields carry snake_case JSON names and whose viability check
 * treats it as expired five minutes early.
 */
package com.gallerio.auth.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import java.util.concurrent.TimeUnit

@Serializable
data class OAuthCredential(

        @SerialName("access_token")
        val accessToken: String,

        @SerialName("refresh_token")
        val refreshToken: String,

        @SerialName("created_at")
        val createdAt: Long,

        @SerialName("expires_in")
        val expiresIn: Long,

        @SerialName("resource_server")
        val resourceServer: String) {

    /**
     * This is the negation of isViable at the current time; the boundary instant still counts as
     * viable because isViable uses >=.
     */
    val isAlmostExpired: Boolean
        get() = !isViable()

    /**
     * False from five minutes before expiry onward, as isAlmostExpired describes.
     */
    fun isViable(now: () -> Long = { System.currentTimeMillis() }): Boolean =
        (TimeUnit.SECONDS.toMillis(createdAt + expiresIn)
                - TimeUnit.MINUTES.toMillis(5)
                >= now())
}
