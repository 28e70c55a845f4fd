package com.gallerio.internal

import com.gallerio.internal.model.DeviceRegisterRequest
import com.gallerio.internal.model.DeviceUnregisterRequest
import com.gallerio.internal.model.TokenInfoResponse
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.Header
import retrofit2.http.POST

/**
 * Each call takes a full Authorization header value, such as "Bearer <access token>".
 */
internal interface ResourceApi {
    /**
     * Register device
     *
     * @param token The `token_type` and `access_token`
     * @param request the DeviceRegisterRequest sent as the request body.
     */
    @POST("notifications/v1/subscriptions")
    fun registerDeviceToken(
        @Header("Authorization") token: String,
        @Body request: DeviceRegisterRequest
    ): Call<ResponseBody>

    /**
     * Unregister device
     *
     * @param token The `token_type` and `access_token`
     * @param request the DeviceUnregisterRequest sent as the request body.
     */
    @HTTP(method = "DELETE", path = "notifications/v1/subscriptions", hasBody = true)
    fun unregisterDeviceToken(
        @Header("Authorization") token: String,
        @Body request: DeviceUnregisterRequest
    ): Call<ResponseBody>

    /**
     *  Get token information
     *
     * @param token The `token_type` and `access_token`
     */
    @GET("/oauth/token/info.json")
    fun getTokenInfo(
        @Header("Authorization") token: String
    ): Call<TokenInfoResponse>
}
