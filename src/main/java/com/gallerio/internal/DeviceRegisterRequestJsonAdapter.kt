/*
 * Moshi adapter for DeviceRegisterRequest JSON. fromJson walks the object's names, fills the two
 * fields, skips unknown names and rejects explicit nulls. It then builds the object through the
 * synthetic defaults constructor and passes a bitmask that marks which parameters were absent, so
 * the Kotlin default for device_type still applies. toJson writes both names for every value.
 */
package com.gallerio.internal

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class DeviceRegisterRequestJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<DeviceRegisterRequest>() {
    /**
     * Indices match the when branches in fromJson: 0 is device_token and 1 is device_type.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("device_token", "device_type")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "deviceToken")

    @Volatile
    private var constructorRef: Constructor<DeviceRegisterRequest>? = null

    public override fun toString(): String = "GeneratedJsonAdapter(DeviceRegisterRequest)"

    public override fun fromJson(reader: JsonReader): DeviceRegisterRequest {
        var deviceToken: String? = null
        var deviceType: String? = null
        // A set bit means "use the default for this parameter", and every bit starts set.
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> deviceToken =
                    stringAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("deviceToken", "device_token", reader)
                1 -> {
                    deviceType =
                        stringAdapter.fromJson(reader) ?: throw
                                Util.unexpectedNull("deviceType", "device_type", reader)
                    // Clears only bit 1 (value 2), marking deviceType as supplied. With only
                    // device_token present the mask stays -1 and "gcm" is used.
                    mask = mask and 0xfffffffd.toInt()
                }
            }
        }
        reader.endObject()
        // Looked up by reflection once and cached in the volatile field. Concurrent callers may
        // each look it up, which yields the same constructor.
        val localConstructor: Constructor<DeviceRegisterRequest> = constructorRef ?:
                DeviceRegisterRequest::class.java.getDeclaredConstructor(String::class.java,
                String::class.java, Int::class.java, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                        constructorRef = it }
        // A missing device_token throws here, and the trailing null fills the marker parameter.
        return localConstructor.newInstance(
            deviceToken ?: throw Util.missingProperty("deviceToken", "device_token", reader),
            deviceType,
            mask,
            null
        )
    }

    public override fun toJson(writer: JsonWriter, value: DeviceRegisterRequest?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("device_token")
        stringAdapter.toJson(writer, value.deviceToken)
        writer.name("device_type")
        stringAdapter.toJson(writer, value.deviceType)
        writer.endObject()
    }
}
