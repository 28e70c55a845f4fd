package com.gallerio.internal

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The authorization code grant with its PKCE verifier.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
internal data class TokenExchangeRequest(
    @SerialName("client_id") val clientId: String,
    val code: String,
    @SerialName("code_verifier") val codeVerifier: String,
    @SerialName("redirect_uri") val redirectUri: String,
    @EncodeDefault @SerialName("grant_type") val grantType: String = "authorization_code",
)
