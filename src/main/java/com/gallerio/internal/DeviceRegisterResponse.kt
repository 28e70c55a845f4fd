/*
 * Registration response; Moshi maps guest_uid to guestUid.
 */
package com.gallerio.internal

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DeviceRegisterResponse(
    @Json(name = "guest_uid")
    val guestUid: String,
)
