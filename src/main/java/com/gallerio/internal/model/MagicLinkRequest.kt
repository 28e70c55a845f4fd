/*
 * Kotlinx-serializable value for a magic-link request; clientId and magicLinkTo use snake_case
 * JSON keys, while the other fields keep their Kotlin names.
 */
package com.gallerio.internal.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class MagicLinkRequest(

        @SerialName("client_id")
        val clientId: String,

        val email: String,

        @SerialName("magic_link_to")
        val magicLinkTo: String,

        val state: String,

        val configs: String

)
