package com.gallerio.internal.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * What the token info endpoint says of an access token.
 */
@Serializable
data class TokenInfoResponse(
    @SerialName("client_id") val clientId: String,
    val scopes: List<String>,
    @SerialName("created_at") val createdAt: Long,
    @SerialName("expires_in") val expiresIn: Long,
    @SerialName("resource_server") val resourceServer: String,
)
