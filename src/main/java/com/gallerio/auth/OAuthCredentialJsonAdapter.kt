/*
 * Converts OAuthCredential to and from its snake_case JSON object with Moshi. Reading walks the
 * object's names once and matches each against a fixed option list by index. Strings and longs are
 * decoded through shared delegate adapters. The credential is built only after the object is
 * closed, so the presence of every field can be checked. Writing emits all five fields in a fixed
 * order.
 */
package com.gallerio.auth

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class OAuthCredentialJsonAdapter(moshi: Moshi) : JsonAdapter<OAuthCredential>() {
  /**
   * The position of each name here is the branch number used in fromJson, so reordering this list
   * means renumbering the when branches.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("access_token", "refresh_token",
      "created_at", "expires_in", "resource_server")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "accessToken")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java,
      emptySet(), "createdAt")

  override fun toString(): String = buildString(37) { append("GeneratedJsonAdapter(").append("OAuthCredential").append(')') }

  override fun fromJson(reader: JsonReader): OAuthCredential {
    var accessToken: String? = null
    var refreshToken: String? = null
    var createdAt: Long? = null
    var expiresIn: Long? = null
    var resourceServer: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // selectName returns the matched index, or -1 for a name not in options; a repeated key
      // overwrites the earlier value.
      when (reader.selectName(options)) {
        // A key that is present with a JSON null value fails through unexpectedNull, which is
        // separate from the missing-key error raised after the loop.
        0 -> accessToken = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("accessToken",
            "access_token", reader)
        1 -> refreshToken = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("refreshToken",
            "refresh_token", reader)
        2 -> createdAt = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("createdAt",
            "created_at", reader)
        3 -> expiresIn = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("expiresIn",
            "expires_in", reader)
        4 -> resourceServer = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("resourceServer",
            "resource_server", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // If any of the five keys is absent, missingProperty is thrown, so a partial object never
    // yields a credential; for example, an object without refresh_token fails even when the other
    // four keys are present.
    return OAuthCredential(
        accessToken = accessToken ?: throw Util.missingProperty("accessToken", "access_token",
            reader),
        refreshToken = refreshToken ?: throw Util.missingProperty("refreshToken", "refresh_token",
            reader),
        createdAt = createdAt ?: throw Util.missingProperty("createdAt", "created_at", reader),
        expiresIn = expiresIn ?: throw Util.missingProperty("expiresIn", "expires_in", reader),
        resourceServer = resourceServer ?: throw Util.missingProperty("resourceServer",
            "resource_server", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value: OAuthCredential?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("access_token")
    stringAdapter.toJson(writer, value.accessToken)
    writer.name("refresh_token")
    stringAdapter.toJson(writer, value.refreshToken)
    writer.name("created_at")
    longAdapter.toJson(writer, value.createdAt)
    writer.name("expires_in")
    longAdapter.toJson(writer, value.expiresIn)
    writer.name("resource_server")
    stringAdapter.toJson(writer, value.resourceServer)
    writer.endObject()
  }
}
