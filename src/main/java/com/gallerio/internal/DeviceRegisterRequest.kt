/*
 * Device registration request body, written by Moshi with snake_case names; deviceType defaults to
 * "gcm".
 */
package com.gallerio.internal

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DeviceRegisterRequest @JvmOverloads constructor(
    @Json(name = "device_token")
    val deviceToken: String,
    @Json(name = "device_type")
    val deviceType: String = "gcm",
)
