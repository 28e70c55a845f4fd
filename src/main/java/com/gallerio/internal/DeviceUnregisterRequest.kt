/*
 * Request body for unregistering, serialised as {"device_token": "..."}.
 */
package com.gallerio.internal

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class DeviceUnregisterRequest(@Json(name = "device_token") val deviceToken: String)
