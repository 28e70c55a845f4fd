/*
 * A browser fallback for the authorization-code flow, sending BROWSER_NOT_SUPPORTED to the grant
 * options' completion handler, which is always present.
 */
package com.gallerio.internal

import com.gallerio.MoneytreeAuthOptions.CodeGrantTypeOptions
import com.gallerio.MoneytreeLinkException
import com.gallerio.MoneytreeLinkException.Error

class GrantCodeBrowserNotSupportedReporter(private val options: CodeGrantTypeOptions): () -> Unit {
    override operator fun invoke() {
        options.completionHandler.onError(MoneytreeLinkException(Error.BROWSER_NOT_SUPPORTED))
    }
}
