/*
 * A shared callback that takes no arguments and does nothing.
 */
package com.gallerio.internal

internal object NoOpCallback : () -> Unit {
    override fun invoke() {}
}
