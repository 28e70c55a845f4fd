/*
 * Converts DeviceRegisterResponse to and from a JSON object with one required string key,
 * "guest_uid". Both directions hand the string value to a Moshi String adapter.
 */
package com.gallerio.internal

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class DeviceRegisterResponseJsonAdapter(moshi: Moshi) : JsonAdapter<DeviceRegisterResponse>() {
    /**
     * selectName returns 0 when the next key is "guest_uid" and -1 for any other key.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("guest_uid")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "guestUid")

    override fun toString(): String {
        // The capacity 44 is the exact length of "GeneratedJsonAdapter(DeviceRegisterResponse)",
        // which is 21 + 22 + 1 characters.
        return StringBuilder(44).apply { append("GeneratedJsonAdapter(").append("DeviceRegisterResponse").append(')') }.toString()
    }

    override fun fromJson(reader: JsonReader): DeviceRegisterResponse {
        var guestUid: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit JSON null throws at once. If the key appears twice, the later value
                // replaces the earlier one.
                0 -> guestUid = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("guestUid", "guest_uid", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A missing key is only detected here, after endObject, because guestUid is still null.
        return DeviceRegisterResponse(
            guestUid = guestUid ?: throw Util.missingProperty("guestUid", "guest_uid", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: DeviceRegisterResponse?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("guest_uid")
        stringAdapter.toJson(writer, value.guestUid)
        writer.endObject()
    }
}
