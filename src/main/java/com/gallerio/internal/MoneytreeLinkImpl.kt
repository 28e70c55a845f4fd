/*
 * Carries out the SDK's sign-in, onboarding, magic-link, settings, vault, push-token and logout
 * operations. It does this by combining a configuration, a mobile client that runs the browser
 * flows, and a MyAccountClient for HTTP calls. Most entry points that open a browser first ask
 * WebAvailability for the browser status. On an error status they report BROWSER_NOT_SUPPORTED
 * through InternalHandler.actionHandler and do not start the flow. Tokens, the state nonce and the
 * push token all live in the shared TokenStorage. Calls that need an access token go through
 * withValidToken, which checks login state and refreshes a stale credential before handing it on.
 */
package com.gallerio.internal

import android.app.Activity
import android.net.Uri
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.gallerio.LinkAuthFlow
import com.gallerio.LinkAuthOptions
import com.gallerio.LinkError
import com.gallerio.LinkRequestContext
import com.gallerio.LinkResult
import com.gallerio.LinkResultListener
import com.gallerio.MoneytreeLink
import com.gallerio.MoneytreeLinkConfiguration
import com.gallerio.MoneytreeLinkException.Companion.toException
import com.gallerio.OnTokenInfoCallback
import com.gallerio.auth.model.OAuthCredential
import com.gallerio.internal.model.DeviceRegisterRequest
import com.gallerio.internal.model.DeviceUnregisterRequest
import com.gallerio.internal.model.MagicLinkRequest
import com.gallerio.internal.LinkSagaContext.Companion.startSaga
import com.gallerio.listener.Action
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * configuration.redirectUri decides two things here: which stored tokens count as logged in, and
 * which error is reported when no client token is stored.
 */
internal class MoneytreeLinkImpl(val configuration: MoneytreeLinkConfiguration,
                                 val mobileClient: MoneytreeLinkMobileClient,
                                 private val myAccountClient: MyAccountClient) {

    /**
     * Clears stored tokens when forceLogout is set, then records the flow's state as the nonce,
     * then picks PKCE or the plain code grant by the flow's type.
     */
    fun authorize(activity: Activity, options: LinkAuthOptions) {
        val tokenStorage = TokenStorage.shared
        if (options.forceLogout) {
            tokenStorage.clearTokens()
        }
        // The nonce is stored before the browser check, so it is saved even when the flow then
        // ends with BROWSER_NOT_SUPPORTED.
        tokenStorage.stateNonce = options.authFlow.state
        if (options.authFlow is LinkAuthFlow.Pkce) {
            authorizeWithPkce(activity, options)
        } else {
            @Suppress("DEPRECATION")
            authorizeWithCodeGrant(activity, options)
        }
    }

    fun startUpgradeTokenFlow(activity: Activity) {
        when (WebAvailability.getBrowserStatus(activity)) {
            is BrowserStatus.Error -> InternalHandler.actionHandler.onError(
                LinkError.BROWSER_NOT_SUPPORTED.toException()
            )

            else -> mobileClient.startUpgradeTokenFlow(activity)
        }
    }

    fun onboarding(activity: Activity, options: LinkAuthOptions) {

        when (WebAvailability.getBrowserStatus(activity)) {
            is BrowserStatus.Error -> InternalHandler.actionHandler.onError(
                LinkError.BROWSER_NOT_SUPPORTED.toException()
            )

            else -> mobileClient.startOnboarding(
                activity,
                options,
                options.authFlow is LinkAuthFlow.Pkce
            )
        }
    }

    /**
     * Sends the magic-link request asynchronously, and MagicLinkCallback reports the outcome to
     * the listener.
     */
    fun requestAccountSettingsMagicLink(email: String, destination: String, listener: Action.OnCompletionListener?) {
        val backToUri =
            Uri.Builder().appendQueryParameter("back_to",
                configuration.customSchemeUriPrefix + "runAction")
                .appendQueryParameter("sdk_version", "6.7.0")
                .appendQueryParameter("sdk_platform", "android")
                .build()
        // A fresh state nonce is generated, stored in TokenStorage and sent in the same request.
        // The builder holds only query parameters, so its string starts with '?', and drop(1)
        // strips it to leave "back_to=...&sdk_version=...&sdk_platform=android".
        myAccountClient.publicApi.sendMagicLink(MagicLinkRequest(configuration.clientId,
            email,
            destination,
            StateNonce.generate().also { TokenStorage.shared.stateNonce = it },
            backToUri.toString().drop(1))).enqueue(
            MagicLinkCallback(listener)
        )

    }

    /**
     * When a listener is given, a result listener is registered before the browser check, so it is
     * in place when the result arrives.
     */
    fun consumeMagicLink(activity: AppCompatActivity, uri: Uri, action: Action.OnCompletionListener? = null) {

        action?.let { listener ->
            MoneytreeLink.getInstance().apply {
                addOnLinkResult(activity, object : LinkResultListener {
                    // Acts once: the listener reports and removes itself on the first Authorized
                    // or Error result, and any other result type leaves it registered.
                    override fun onResult(result: LinkResult) {
                        if (result is LinkResult.Authorized) {
                            listener.onSuccess()
                            removeOnLinkResult(this)
                        } else if (result is LinkResult.Error) {
                            listener.onError(result.moneytreeLinkException)
                            removeOnLinkResult(this)
                        }
                    }
                })
            }
        }

        // An unsupported browser is reported to the global action handler, not to the listener
        // registered above.
        when (WebAvailability.getBrowserStatus(activity)) {
            is BrowserStatus.Error -> InternalHandler.actionHandler.onError(
                LinkError.BROWSER_NOT_SUPPORTED.toException()
            )

            else -> mobileClient.consumeMagicLink(activity, uri)
        }

    }

    fun openSettings(activity: Activity, email: String?) {

        when (WebAvailability.getBrowserStatus(activity)) {
            is BrowserStatus.Error -> InternalHandler.actionHandler.onError(
                LinkError.BROWSER_NOT_SUPPORTED.toException()
            )

            else -> {
                // Settings open as a MyAccount saga whose only action opens the account settings
                // page, with the email passed along in the link options.
                activity.startSaga(
                    configuration,
                    LinkSaga.MyAccount,
                    LinkOptions(email, null, false, false),
                    listOf(OpenMyAccountSettingsAction())
                )
            }
        }
    }

    fun openVault(activity: Activity, request: LinkRequestContext) {

        when (WebAvailability.getBrowserStatus(activity)) {
            is BrowserStatus.Error -> InternalHandler.actionHandler.onError(
                LinkError.BROWSER_NOT_SUPPORTED.toException()
            )

            else -> mobileClient.openVaultPage(activity, request)
        }
    }

    fun stayLoggedIn(value: Boolean) {
        mobileClient.stayLoggedIn = value
    }

    /**
     * With a redirect URI configured, only the Moneytree token is needed. Otherwise a client
     * access token is also required. For example, with redirectUri null, a Moneytree token stored
     * and no client token, the result is false.
     */
    fun isLoggedIn(): Boolean {
        return if (configuration.redirectUri != null) TokenStorage.shared.hasMoneytreeToken() else TokenStorage.shared.hasMoneytreeToken() && TokenStorage.shared.hasClientAccessToken()
    }

    fun getTokenInfo(callback: OnTokenInfoCallback) {
        // A missing client token ends the call early, because the return inside the Elvis branch
        // exits getTokenInfo. The error is FUNCTION_IS_NOT_AVAILABLE when a redirect URI is
        // configured, and UNAUTHORIZED otherwise.
        val credential =
            TokenStorage.shared.clientToken ?: if (configuration.redirectUri != null) return callback.onError(
                LinkError.FUNCTION_IS_NOT_AVAILABLE
            ) else return callback.onError(LinkError.UNAUTHORIZED)
        withValidToken(credential, {
            TokenApi(configuration).getTokenInfo(
                it,
                onSuccess = TokenInfoSuccessHandler(callback),
                onError = TokenInfoErrorHandler(callback))
        }, {
            // Any failure from withValidToken becomes plain UNAUTHORIZED, and the underlying
            // throwable is not passed on.
            callback.onError(LinkError.UNAUTHORIZED)
        })
    }

    /**
     * Results go through the global action handler rather than a callback. onAuthorized gets the
     * stored credential when it is viable, or a token refreshed as Guest when it is not.
     */
    @Suppress("DEPRECATION")
    fun getClientAccessToken(activity: Activity) {
        val credential = TokenStorage.shared.clientToken
        if (credential == null || !isLoggedIn()) return InternalHandler.actionHandler.onError(
            LinkError.UNAUTHORIZED.toException()
        )
        // validateMTToken takes three callbacks. The first hands out the client token, the second
        // starts a new PKCE authorization with forceLogout set, and the third forwards the error
        // it receives.
        mobileClient.validateMTToken({
            if (credential.isViable()) {
                InternalHandler.actionHandler.onAuthorized(credential)
            } else {
                TokenApi(configuration).tokenRefresh(credential.refreshToken,
                    onSuccess = { newToken ->
                        InternalHandler.actionHandler.onAuthorized(newToken)
                    },
                    onError = { error ->
                        InternalHandler.actionHandler.onError(LinkError.FAILED_TO_GET_VALID_RESPONSE.toException(
                            error.cause))
                    },
                    tokenType = LinkTokenType.Guest)
            }
        }, {
            authorizeWithPkce(activity, LinkAuthOptions(LinkAuthFlow.Pkce(), forceLogout = true))
        }, {
            InternalHandler.actionHandler.onError(it)
        })
    }

    /**
     * Uses the same early exits as getTokenInfo, but reports them through the listener. With a
     * null listener these errors go unreported.
     */
    fun registerDeviceToken(deviceToken: String, listener: Action.OnCompletionListener? = null) {
        val credential = TokenStorage.shared.clientToken ?: if (configuration.redirectUri != null) {
            listener?.onError(LinkError.FUNCTION_IS_NOT_AVAILABLE.toException())
            return
        } else {
            listener?.onError(LinkError.UNAUTHORIZED.toException())
            return
        }

        withValidToken(credential, {
            myAccountClient.resourceApi.registerDeviceToken("Bearer ${it.accessToken}",
                DeviceRegisterRequest(deviceToken)).enqueue(object : Callback<ResponseBody> {
                override fun onResponse(
                    call: Call<ResponseBody>, response: Response<ResponseBody>
                ) {
                    // A non-2xx response ends here, so the stored push token stays unchanged.
                    if (!response.isSuccessful) {
                        listener?.onError(LinkError.SERVER_ERROR.toException())
                        return
                    }
                    // Unregister the previously stored device token if it differs, then store the new one.
                    TokenStorage.shared.fcmToken?.let { oldToken ->
                        if (deviceToken != oldToken) {
                            // The old token is unregistered with no listener, so its outcome is
                            // never reported. The new token is stored without waiting for that
                            // call.
                            unregisterDeviceToken(oldToken)
                        }
                    }
                    TokenStorage.shared.fcmToken = deviceToken
                    listener?.onSuccess()
                }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    listener?.onError(LinkError.SERVER_ERROR.toException(t))
                }
            })
        }, {
            listener?.onError(LinkError.UNAUTHORIZED.toException(it))
        })
    }

    /**
     * Uses the same token checks as registerDeviceToken. This method leaves TokenStorage.fcmToken
     * as it is, and UnregisterDeviceTokenCallback handles the server response.
     */
    fun unregisterDeviceToken(deviceToken: String, listener: Action.OnCompletionListener? = null) {
        val credential = TokenStorage.shared.clientToken ?: if (configuration.redirectUri != null) {
            listener?.onError(LinkError.FUNCTION_IS_NOT_AVAILABLE.toException())
            return
        } else {
            listener?.onError(LinkError.UNAUTHORIZED.toException())
            return
        }

        withValidToken(credential, {
            myAccountClient.resourceApi.unregisterDeviceToken("Bearer ${it.accessToken}",
                DeviceUnregisterRequest(deviceToken)
            ).enqueue(UnregisterDeviceTokenCallback(listener))
        }, {
            listener?.onError(LinkError.UNAUTHORIZED.toException(it))
        })
    }

    fun logout(activity: Activity) {
        // Local tokens are cleared before the browser check, so they are gone even when
        // BROWSER_NOT_SUPPORTED is reported.
        deleteCredentials()

        when (WebAvailability.getBrowserStatus(activity)) {
            is BrowserStatus.Error -> InternalHandler.actionHandler.onError(
                LinkError.BROWSER_NOT_SUPPORTED.toException()
            )

            else -> mobileClient.logout(activity)
        }


    }

    fun deleteCredentials() {
        TokenStorage.shared.clearTokens()
    }

    /**
     * Builds a new instance for another configuration. The mobile client is copied with that
     * configuration, and a new MyAccountClient is made for its linkEnvironment.
     */
    fun copy(configuration: MoneytreeLinkConfiguration): MoneytreeLinkImpl {
        return MoneytreeLinkImpl(configuration,
            mobileClient.copy(configuration),
            MyAccountClient(configuration.linkEnvironment))
    }

    /**
     * Get the package name of the TWA-capable Custom Tab browser.
     *
     * @return The package name, or null if no TWA-capable Custom Tab browser is available.
     */
    fun getTwaCapableBrowser(activity: Activity): String? {
        return (WebAvailability.getBrowserStatus(activity) as? BrowserStatus.CustomTab)?.takeIf { it.twaCapable }
            ?.customTabPackage
    }

    private fun authorizeWithPkce(activity: Activity, options: LinkAuthOptions) {
        // Same browser gate as the public entry points. This method skips the forceLogout clearing
        // and nonce storing done in authorize, so callers that need those steps must do them
        // first.
        when (WebAvailability.getBrowserStatus(activity)) {
            is BrowserStatus.Error -> InternalHandler.actionHandler.onError(
                LinkError.BROWSER_NOT_SUPPORTED.toException()
            )

            else -> mobileClient.startPKCEFlow(activity, options)
        }
    }

    @Deprecated("Code Grant without PKCE is not supported anymore. Will be removed in upcoming versions.")
    private fun authorizeWithCodeGrant(activity: Activity, options: LinkAuthOptions) {
        // Has the same browser gate as authorizeWithPkce, but starts the authorization-code flow
        // without PKCE.
        when (WebAvailability.getBrowserStatus(activity)) {
            is BrowserStatus.Error -> InternalHandler.actionHandler.onError(
                LinkError.BROWSER_NOT_SUPPORTED.toException()
            )

            else -> mobileClient.startAuthorizationCodeFlow(activity, options)
        }
    }

    /**
     * isLoggedIn is checked before the credential is looked at, so even a viable token is refused
     * when login state is missing. A stale credential is refreshed as a Guest token, and the new
     * token, not the stored one, is passed on. A refresh failure is wrapped in
     * FAILED_TO_GET_VALID_RESPONSE carrying the error's cause.
     */
    @Suppress("DEPRECATION")
    private fun withValidToken(
        credential: OAuthCredential,
        onTokenReceived: (OAuthCredential) -> Unit,
        onError: (Throwable) -> Unit,
    ) {
        if (!isLoggedIn()) {
            onError.invoke(LinkError.UNAUTHORIZED.toException())
            return
        }
        if (credential.isViable()) {
            onTokenReceived.invoke(credential)
        } else {
            TokenApi(configuration).tokenRefresh(credential.refreshToken,
                onSuccess = { newToken ->
                    onTokenReceived.invoke(newToken)
                },
                onError = { error ->
                    onError.invoke(LinkError.FAILED_TO_GET_VALID_RESPONSE.toException(error.cause))
                },
                tokenType = LinkTokenType.Guest)
        }
    }

    companion object {
        private const val TAG = "MoneytreeLinkImpl"
    }
}
