/*
 * Holds the five string fields of a magic-link request, each bound by @Json to its snake_case JSON
 * key.
 */
package com.gallerio.internal

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class MagicLinkRequest(
    @Json(name = "client_id") val clientId: String,
    @Json(name = "email") val email: String,
    @Json(name = "magic_link_to") val magicLinkTo: String,
    @Json(name = "state") val state: String,
    @Json(name = "configs") val configs: String
)
