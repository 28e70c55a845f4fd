/*
 * Forwards a successful token info response unchanged to the callback's onSuccess.
 */
package com.gallerio.internal

import com.gallerio.OnTokenInfoCallback
import com.gallerio.internal.model.TokenInfoResponse

internal class TokenInfoSuccessHandler(
    private val callback: OnTokenInfoCallback
) : (TokenInfoResponse) -> Unit {
    override fun invoke(response: TokenInfoResponse) {
        callback.onSuccess(response)
    }
}
