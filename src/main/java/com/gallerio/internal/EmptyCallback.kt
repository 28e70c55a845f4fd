/*
 * A fallback that does nothing, for flows that report nothing when no browser is available.
 */
package com.gallerio.internal

internal object EmptyCallback : () -> Unit {
    override fun invoke() {}
}
