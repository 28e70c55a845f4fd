/*
 * Configures Json decoding to skip unknown keys instead of failing.
 */
package com.gallerio.internal

import kotlinx.serialization.json.JsonBuilder

internal object JsonConfigurer : (JsonBuilder) -> Unit {
    override fun invoke(configuration: JsonBuilder) {
        configuration.ignoreUnknownKeys = true
    }
}
