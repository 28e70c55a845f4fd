/*
 * Receives either the token info response or a LinkError.
 */
package com.gallerio

import com.gallerio.internal.model.TokenInfoResponse

interface OnTokenInfoCallback {
    fun onSuccess(response: TokenInfoResponse)

    fun onError(error: LinkError)
}
