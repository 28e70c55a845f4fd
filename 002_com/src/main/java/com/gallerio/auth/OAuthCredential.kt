package com.gallerio.auth

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.util.concurrent.TimeUnit

@JsonClass(generateAdapter = true)
data class OAuthCredential(

        @Json(name = "access_token")
        val accessToken: String,

        @Json(name = "refresh_token")
        val refreshToken: String,

        @Json(name = "created_at")
        val createdAt: Long,

        @Json(name = "expires_in")
        val expiresIn: Long,

        @Json(name = "resource_server")
        val resourceServer: String) {

    /**
     * True from five minutes before expiry onward. Example: createdAt 1000 s, expiresIn 3600 s
     * gives 4,600,000 ms minus 300,000, so true after 4,300,000 ms.
     */
    val isAlmostExpired: Boolean
        get() = (TimeUnit.SECONDS.toMillis(createdAt + expiresIn)
                - TimeUnit.MINUTES.toMillis(5)
                < System.currentTimeMillis())
}
