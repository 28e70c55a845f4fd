/*
 * Converts MagicLinkRequest to and from JSON with Moshi, using one string adapter for all five
 * fields. fromJson walks the object's names, matches each through options by index and gathers
 * values in locals. It builds the request only after endObject, so key order in the input does not
 * matter. toJson writes the five keys in a fixed order. Null is refused both ways: a JSON null
 * value, an absent key or a null request each throw.
 */
package com.gallerio.internal

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

@Suppress("DEPRECATION", "unused", "NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS",
    "PLATFORM_CLASS_MAPPED_TO_KOTLIN")
internal class MagicLinkRequestJsonAdapter(
    moshi: Moshi
) : JsonAdapter<MagicLinkRequest?>() {
    /**
     * Index order here must match branches 0 to 4 in fromJson, and reordering the names would swap
     * fields.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("client_id", "email", "magic_link_to", "state", "configs")

    private val stringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "clientId")

    /**
     * Capacity 38 is exactly the built length: 21 + 16 + 1 characters.
     */
    override fun toString(): String = buildString(38) {
        append("GeneratedJsonAdapter(").append("MagicLinkRequest").append(')')
    }

    override fun fromJson(reader: JsonReader): MagicLinkRequest {
        // Each local stays null until its key is read, and a key seen twice keeps its last value.
        var clientId: String? = null
        var email: String? = null
        var magicLinkTo: String? = null
        var state: String? = null
        var configs: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit JSON null throws here at once rather than reaching missingProperty
                // later.
                0 -> clientId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("clientId",
                        "client_id", reader)
                1 -> email = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("email", "email",
                        reader)
                2 -> magicLinkTo = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("magicLinkTo",
                        "magic_link_to", reader)
                3 -> state = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("state", "state",
                        reader)
                4 -> configs = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("configs",
                        "configs", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Both the name and its value must be consumed, or the loop would next read
                    // the skipped value.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Any key absent from the input throws missingProperty, which names both the Kotlin and
        // the JSON name.
        return MagicLinkRequest(
            clientId = clientId ?: throw Util.missingProperty("clientId", "client_id", reader),
            email = email ?: throw Util.missingProperty("email", "email", reader),
            magicLinkTo = magicLinkTo ?: throw Util.missingProperty("magicLinkTo", "magic_link_to", reader),
            state = state ?: throw Util.missingProperty("state", "state", reader),
            configs = configs ?: throw Util.missingProperty("configs", "configs", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: MagicLinkRequest?) {
        // Only a nullSafe() wrapper around this adapter can write JSON null.
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()

        writer.name("client_id")
        stringAdapter.toJson(writer, value.clientId)

        writer.name("email")
        stringAdapter.toJson(writer, value.email)

        writer.name("magic_link_to")
        stringAdapter.toJson(writer, value.magicLinkTo)

        writer.name("state")
        stringAdapter.toJson(writer, value.state)

        writer.name("configs")
        stringAdapter.toJson(writer, value.configs)

        writer.endObject()
    }
}
