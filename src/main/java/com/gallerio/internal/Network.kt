/*
 * Holds the shared JSON setup, an HTTP logger and the SDK headers for requests.
 */
package com.gallerio.internal

import com.gallerio.BuildConfig
import kotlinx.serialization.json.Json
import okhttp3.Request
import okhttp3.logging.HttpLoggingInterceptor

internal val json = Json(builderAction = JsonConfigurer)

internal val loggingInterceptor = HttpLoggingInterceptor().apply {
    // Debug builds log full bodies, and release builds log nothing.
    level = if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
}

/**
 * header replaces any existing value for that name.
 */
internal fun Request.Builder.addSdkMetaHeaders(): Request.Builder =
    header("X-Sdk-Platform", "android").header("X-Sdk-Version", BuildConfig.SDK_VERSION)
