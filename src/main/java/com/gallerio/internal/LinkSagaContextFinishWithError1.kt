package com.gallerio.internal

/**
 * A no-op callback for call sites that need a () -> Unit.
 */
internal object LinkSagaContextFinishWithError1 : () -> Unit {
    override fun invoke() {}
}
