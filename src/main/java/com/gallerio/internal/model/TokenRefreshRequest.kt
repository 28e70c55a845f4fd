/*
 * The JSON body for refreshing a token at oauth/token.
 */
package com.gallerio.internal.model

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * EncodeDefault writes grant_type even though it equals its default, which Json otherwise skips.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
internal data class TokenRefreshRequest(
    @SerialName("client_id") val clientId: String,
    @SerialName("refresh_token") val refreshToken: String,
    @EncodeDefault @SerialName("grant_type") val grantType: String = "refresh_token",
)
