/*
 * Request body carrying the device token to unregister, serialized under the "device_token" key.
 */
package com.gallerio.internal.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class DeviceUnregisterRequest(
    @SerialName("device_token") val deviceToken: String
)
