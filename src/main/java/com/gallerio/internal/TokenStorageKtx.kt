/*
 * Helpers for TokenStorage: decoding credential JSON that may use camelCase key names, and
 * locating the old preferences file that migration reads and deletes.
 */
@file:JvmName("TokenStorageKt")

package com.gallerio.internal

import android.content.Context

import com.gallerio.auth.model.OAuthCredential

import java.io.File

import kotlinx.serialization.DeserializationStrategy

fun String.toOAuthCredential(serializer: DeserializationStrategy<OAuthCredential>): OAuthCredential {
    // Any string containing accessToken is treated as the old format, and each listed name is
    // rewritten, e.g. {"accessToken":"a","expiresIn":3600} becomes
    // {"access_token":"a","expires_in":3600}.
    val transformed = if (this.contains("accessToken")) {
        this.replace("accessToken", "access_token")
            .replace("refreshToken", "refresh_token")
            .replace("createdAt", "created_at")
            .replace("expiresIn", "expires_in")
            .replace("resourceServer", "resource_server")
    } else this
    return json.decodeFromString(serializer, transformed)
}

@Suppress("DEPRECATION")
internal fun Context.getPreferencesFile(): File {
    return File("/data/data/$packageName/shared_prefs", "MTIsshoTsucho.xml")
}
