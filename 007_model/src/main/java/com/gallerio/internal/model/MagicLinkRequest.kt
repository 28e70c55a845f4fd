/*
 * Serializable request body for a magic-link call that maps each property to a snake_case JSON
 * key.
 */
package com.gallerio.internal.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * All five fields are required because none has a default value, so decoding fails if any key is
 * absent.
 */
@Serializable
internal data class MagicLinkRequest(
    @SerialName("client_id") val clientId: String,
    @SerialName("email") val email: String,
    @SerialName("magic_link_to") val magicLinkTo: String,
    @SerialName("state") val state: String,
    @SerialName("configs") val configs: String
)
