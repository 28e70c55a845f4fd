/*
 * Turns an Action completion listener into a success action, reporting success and dropping the
 * credential it receives.
 */
package com.gallerio.internal

import com.gallerio.auth.model.OAuthCredential
import com.gallerio.listener.Action

class ActionSuccessHandler(private val completionCallback: Action.OnCompletionListener) : (OAuthCredential) -> Unit {
    override fun invoke(credential: OAuthCredential) {
        completionCallback.onSuccess()
    }
}
