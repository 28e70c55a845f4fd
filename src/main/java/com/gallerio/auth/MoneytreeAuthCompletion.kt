/*
 * Callback pair for the end result of an OAuth flow.
 */
package com.gallerio.auth

import com.gallerio.auth.model.OAuthCredential

internal interface MoneytreeAuthCompletion {
    fun onSuccess(payload: OAuthCredential)
    fun onFailure(e: Throwable)
}
