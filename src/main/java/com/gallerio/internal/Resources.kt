/*
 * Declares shared string constants and an extension that adds the PKCE challenge to a Uri.Builder.
 */
package com.gallerio.internal

import android.net.Uri

internal const val COBRAND_CLIENT_ID = "cobrand_client_id"
internal const val CLIENT_ID = "client_id"
internal const val SCOPE = "scope"
internal const val REDIRECT_URI = "redirect_uri"
internal const val COUNTRY = "country"
internal const val RESPONSE_TYPE = "response_type"
internal const val MY_ACCOUNT = "myaccount"
internal const val STATE = "state"
internal const val CORE_AUTH_PATH = "core/oauth"
internal const val MT_AUTH_PATH = "mt/oauth"
internal const val MT_TOKEN = "mt_token"
internal const val MT_TOKEN_PREFIX = "MTTOKEN"

// Adds the PKCE code challenge (S256) to the authorization URI.
internal fun Uri.Builder.appendPKCEParameters(pkce: PKCE?): Uri.Builder {
    // A missing PKCE handler fails before anything is appended, so the builder is left unchanged.
    if (pkce == null) {
        throw IllegalStateException("PKCE oauth URI builder was called before calling MoneytreeLink.client().setPKCEHandler")
    }
    // Returns the same builder so further appendQueryParameter calls chain; the method value is
    // always the fixed "S256".
    return appendQueryParameter("code_challenge", pkce.codeChallenge)
        .appendQueryParameter("code_challenge_method", "S256")
}
