/*
 * Produces a new random UUID-based string on every call.
 */
package com.gallerio.internal

import java.util.UUID

internal object StateNonce {
    fun generate(): String {
        return UUID.randomUUID().toString().replace("_", "-")
    }
}
