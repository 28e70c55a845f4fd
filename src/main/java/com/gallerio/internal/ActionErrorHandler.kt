/*
 * Turns an Action completion listener into the error action of validateMTToken, passing each
 * exception to onError.
 */
package com.gallerio.internal

import com.gallerio.MoneytreeLinkException
import com.gallerio.listener.Action

class ActionErrorHandler(private val completionCallback: Action.OnCompletionListener) : (MoneytreeLinkException) -> Unit {
    override fun invoke(error: MoneytreeLinkException) {
        completionCallback.onError(error)
    }
}
