/*
 * Gives startPKCEFlow the error path of token validation by forwarding each exception to the
 * listener's onError.
 */
package com.gallerio.internal

import com.gallerio.MoneytreeLinkException
import com.gallerio.listener.Authorization

class PKCEErrorHandler(private val completionCallback: Authorization.OnCompletionListener) : (MoneytreeLinkException) -> Unit {
    override fun invoke(error: MoneytreeLinkException) {
        completionCallback.onError(error)
    }
}
