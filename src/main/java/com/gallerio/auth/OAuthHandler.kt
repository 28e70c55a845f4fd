/*
 * Callback pair invoked with the credential or error of an OAuth flow.
 */
package com.gallerio.auth

import com.gallerio.auth.model.OAuthCredential

internal interface OAuthHandler {

    fun onSuccess(payload: OAuthCredential)

    fun onError(e: Throwable)
}
