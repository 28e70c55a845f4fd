/*
 * Unregisters a device token with the server and keeps track of which token is registered.
 * unregister first asks the credential provider for an OAuth token. The completion handler then
 * either enqueues the unregister call or passes the error to the listener. TokenCallback sets one
 * rule for all Retrofit callbacks: status 200 means success, and any other status becomes a
 * MoneytreeLinkException. The register and unregister callbacks then set or clear the shared
 * registeredToken field, but only after the listener has already been notified.
 */
package com.gallerio.internal

import com.gallerio.MoneytreeLinkConfiguration
import com.gallerio.MoneytreeLinkException
import com.gallerio.auth.OAuthCredentialProvider
import com.gallerio.listener.Api
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal object DeviceToken {

    /**
     * Holds the last token whose register call returned 200. It is reset to null when an
     * unregister call returns 200.
     */
    @JvmField
    var registeredToken: String? = null

    internal fun unregister(
        deviceToken: String,
        credentialProvider: OAuthCredentialProvider,
        configuration: MoneytreeLinkConfiguration,
        listener: Api.OnCompletionListener? = null
    ) {
        // Runs only after the credential provider returns a result through GetTokenCallback. If
        // the listener is null, both outcomes end silently.
        val completionHandler = object : GetTokenCallback.BuildApiCompletionHandler {
            override fun onSuccess(api: ResourceApi) {
                api.unregisterDeviceToken(DeviceUnregisterRequest(deviceToken))
                    .enqueue(UnregisterTokenResponse(listener))
            }

            override fun onError(exception: MoneytreeLinkException) {
                listener?.onError(exception)
            }
        }

        val myAccountClient = MyAccountClient(configuration.linkEnvironment)
        val callback = GetTokenCallback(myAccountClient, completionHandler)

        credentialProvider.getToken(callback)
    }


    internal class RegisterTokenResponse(
        listener: Api.OnCompletionListener?,
        private val deviceToken: String
    ) : TokenCallback<DeviceRegisterResponse>(listener) {
        override fun onResponse(
            call: Call<DeviceRegisterResponse>,
            response: Response<DeviceRegisterResponse>
        ) {
            super.onResponse(call, response)

            // Only status 200 stores the token. A 201 or 204 response reports an error and leaves
            // registeredToken unchanged.
            if (response.isResponseOK()) {
                registeredToken = deviceToken
            }
        }
    }

    internal class UnregisterTokenResponse(listener: Api.OnCompletionListener?) :
        TokenCallback<ResponseBody>(listener) {

        override fun onResponse(
            call: Call<ResponseBody>,
            response: Response<ResponseBody>
        ) {
            super.onResponse(call, response)

            if (response.isResponseOK()) {
                registeredToken = null
            }
        }
    }

    internal open class TokenCallback<T>(private val listener: Api.OnCompletionListener?) :
        Callback<T> {
        override fun onResponse(call: Call<T>, response: Response<T>) {
            return handleResponse(call, response)
        }

        private fun handleResponse(call: Call<T>, response: Response<T>) {
            // Non-200 responses go through onFailure, so listeners get the same error type as they
            // do for network failures.
            if (!response.isResponseOK()) {
                onFailure(call, IllegalStateException("Response was invalid."))
            } else {
                listener?.onSuccess()
            }
        }

        fun Response<T>.isResponseOK() = code() == 200

        override fun onFailure(call: Call<T>, error: Throwable) {
            listener?.onError(
                MoneytreeLinkException(
                    MoneytreeLinkException.Error.FAILED_TO_GET_VALID_RESPONSE,
                    error
                )
            )
        }

    }
}
