/*
 * Logs which onboarding option is missing and sends CONFIGURATION_REQUIRED to whichever completion
 * handler the options provide.
 */
package com.gallerio.internal

import android.util.Log
import com.gallerio.MoneytreeAuthOptions
import com.gallerio.MoneytreeLinkException
import com.gallerio.MoneytreeLinkException.Error

class ConfigurationErrorReporter(private val options: MoneytreeAuthOptions): (String) -> Unit {
    override operator fun invoke(message: String) {
        val errorMessage = "$message must be set for onboarding."

        Log.e(MoneytreeLinkImpl.TAG, errorMessage)
        // The grant-type completion handler is used only when there is no authorization handler;
        // with neither, only the log entry remains.
        MoneytreeLinkException(Error.CONFIGURATION_REQUIRED).let { error ->
            options.authorizationHandler?.onError(error) ?:
            options.grantTypeOptions?.completionHandler?.onError(error)
        }
    }
}
