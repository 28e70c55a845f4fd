/*
 * A no-argument fallback that sends BROWSER_NOT_SUPPORTED to an optional action listener.
 */
package com.gallerio.internal

import com.gallerio.MoneytreeLinkException
import com.gallerio.MoneytreeLinkException.Error
import com.gallerio.listener.Action

class BrowserNotSupportedReporter(private val listener: Action.OnCompletionListener?): () -> Unit {
    override operator fun invoke() {
        listener?.onError(MoneytreeLinkException(Error.BROWSER_NOT_SUPPORTED))
    }
}
