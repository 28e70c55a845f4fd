/*
 * Wraps an Authorization completion listener as a function so that token-check errors reach its
 * onError unchanged.
 */
package com.gallerio.internal

import com.gallerio.MoneytreeLinkException
import com.gallerio.listener.Authorization

class AuthorizationErrorHandler(private val completionCallback: Authorization.OnCompletionListener) : (MoneytreeLinkException) -> Unit {
    override fun invoke(error: MoneytreeLinkException) {
        completionCallback.onError(error)
    }
}
