/*
 * Models the two authorization flows as a closed hierarchy: CodeGrant takes a caller-supplied
 * state, while each Pkce instance gets its state from StateNonce.generate().
 */
package com.gallerio

import androidx.annotation.Keep

import com.gallerio.internal.StateNonce

@Keep
sealed class LinkAuthFlow private constructor(val state: String) {
    class CodeGrant(state: String) : LinkAuthFlow(state)

    class Pkce : LinkAuthFlow(StateNonce.generate()) {

        companion object {
            @JvmStatic
            fun create(): Pkce {
                return Pkce()
            }
        }
    }
}
