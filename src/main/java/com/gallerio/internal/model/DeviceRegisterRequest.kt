/*
 * Serializable request body that registers a device token.
 */
package com.gallerio.internal.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * deviceType falls back to "gcm" unless the caller passes another value.
 */
@Serializable
internal data class DeviceRegisterRequest(
    @SerialName("device_token") val deviceToken: String,
    @SerialName("device_type") val deviceType: String = "gcm"
)
