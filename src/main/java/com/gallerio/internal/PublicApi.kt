/*
 * Retrofit declarations, each returning a Call that only runs once the caller enqueues or executes
 * it.
 */
package com.gallerio.internal

import com.gallerio.auth.model.OAuthCredential
import com.gallerio.internal.model.MagicLinkRequest
import com.gallerio.internal.model.TokenRefreshRequest
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * The account server's endpoints that need no access token.
 */
internal interface PublicApi {
    /**
     * This shares oauth/token with refreshToken. The grant_type in the body tells them apart:
     * authorization_code here, refresh_token there.
     */
    @POST("oauth/token")
    fun token(@Body request: TokenExchangeRequest): Call<OAuthCredential>

    @POST("oauth/token")
    fun refreshToken(@Body request: TokenRefreshRequest): Call<OAuthCredential>

    @POST("magic_links")
    fun sendMagicLink(@Body request: MagicLinkRequest): Call<ResponseBody>
}
