/*
 * Converts DeviceUnregisterRequest to and from a JSON object with one required string key,
 * "device_token". The string value is handled by a Moshi String adapter.
 */
package com.gallerio.internal

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class DeviceUnregisterRequestJsonAdapter(moshi: Moshi) : JsonAdapter<DeviceUnregisterRequest>() {
    /**
     * Index 0 matches "device_token". Any other key yields -1 and is skipped together with its
     * value.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("device_token")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "deviceToken")

    override fun toString(): String {
        // 45 is the exact length of "GeneratedJsonAdapter(DeviceUnregisterRequest)": 21 + 23 + 1
        // characters.
        return StringBuilder(45).apply { append("GeneratedJsonAdapter(").append("DeviceUnregisterRequest").append(')') }.toString()
    }

    override fun fromJson(reader: JsonReader): DeviceUnregisterRequest {
        var deviceToken: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit JSON null throws here. A repeated key overwrites the earlier value.
                0 -> deviceToken = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("deviceToken", "device_token", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A missing key is only detected after endObject, once the whole object has been consumed.
        return DeviceUnregisterRequest(
            deviceToken = deviceToken ?: throw Util.missingProperty("deviceToken",
                "device_token",
                reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: DeviceUnregisterRequest?) {
        // A null request cannot be written directly. Callers must wrap this adapter with
        // nullSafe().
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("device_token")
        stringAdapter.toJson(writer, value.deviceToken)
        writer.endObject()
    }
}
