/*
 * Drives the SDK's account flows from an Activity: PKCE and authorization-code sign-in,
 * onboarding, magic links, settings and vault pages, logout, and device-token registration.
 * Browser-based flows go through runWithBrowserCheck, which runs either the flow lambda or a
 * fallback object; most fallbacks send BROWSER_NOT_SUPPORTED to the caller's listener. Tokens live
 * in the shared TokenStorage, which sign-in, re-authorization and logout clear. StateManager.state
 * links a magic link to its later consumption, so requestMagicLink must run first in the same app
 * process. Device-token calls first go through getClientAccessToken, which returns, refreshes or
 * re-acquires the guest access token.
 */
package com.gallerio.internal

import android.app.Activity
import android.content.Context
import android.content.IntentFilter
import android.content.SharedPreferences
import android.net.Uri
import android.support.annotation.VisibleForTesting
import android.support.v4.content.LocalBroadcastManager
import android.util.Base64
import android.util.Log
import android.webkit.URLUtil
import com.gallerio.LinkRequestContext
import com.gallerio.MoneytreeAuthOptions
import com.gallerio.MoneytreeLinkConfiguration
import com.gallerio.MoneytreeLinkException
import com.gallerio.MoneytreeLinkException.Error
import com.gallerio.auth.InternalHandler
import com.gallerio.listener.Action
import com.gallerio.listener.Api
import com.gallerio.listener.Authorization
import com.gallerio.listener.LifecycleListenerPlugin
import org.chromium.customtabsclient.shared.CustomTabsHelper

/**
 * Holds no mutable state of its own; persisted values go through the injected preferences and the
 * shared TokenStorage and StateManager singletons.
 */
internal class MoneytreeLinkImpl(
        private val configuration: MoneytreeLinkConfiguration,
        private val resources: GuestServiceResource,
        private val preferences: SharedPreferences,
        private val mobileClient: MoneytreeLinkMobileClient,
        private val myAccountClient: MyAccountClient
) {

    /**
     * Runs exactly one of the two lambdas, chosen by whether CustomTabsHelper reports that a
     * usable browser is present for this activity.
     */
    private fun runWithBrowserCheck(activity: Activity,
                                    onSupported: () -> Unit,
                                    onUnsupported: () -> Unit) {

        if (CustomTabsHelper.validateBrowserCapability(activity)) {
            onSupported()
        } else {
            onUnsupported()
        }
    }

    // Start Users auth flow.
    fun startPKCEFlow(activity: Activity, options: MoneytreeAuthOptions) {
        // Without an authorization handler there is nowhere to send a result, so the flow is not
        // started and only a log entry is written.
        val handler = options.authorizationHandler

        if (handler != null) {
            runWithBrowserCheck(
                    activity,
                    {
                        // Stored tokens are cleared only once the browser check passes, so a
                        // device without a browser keeps its existing session.
                        TokenStorage.shared.clear()

                        mobileClient.startPKCEFlow(
                                CoreOAuthFlowRouter(activity),
                                preferences,
                                handler,
                                options)
                    },
                    AuthorizationBrowserNotSupportedReporter(handler))
        } else {
            Log.e(TAG, "AuthorizationHandler is required.")
        }
    }

    /**
     * Same shape as startPKCEFlow, but the result goes to grantTypeOptions.completionHandler along
     * with that options object's state value.
     */
    fun startAuthorizationCodeFlow(activity: Activity, options: MoneytreeAuthOptions) {
        val grantCodeOptions = options.grantTypeOptions

        if (grantCodeOptions != null) {
            // Inside this block completionHandler and state refer to grantCodeOptions' own
            // properties.
            with(grantCodeOptions) {
                runWithBrowserCheck(
                        activity,
                        {
                            TokenStorage.shared.clear()

                            mobileClient.startAuthorizationCodeFlow(
                                    CoreOAuthFlowRouter(activity),
                                    preferences,
                                    completionHandler,
                                    state,
                                    options)
                        },
                        GrantCodeBrowserNotSupportedReporter(grantCodeOptions))
            }
        } else {
            Log.e(TAG, "grantTypeOptions is required.")
        }
    }

    // Display onboarding flow of Moneytree Link.
    fun onboarding(activity: Activity, options: MoneytreeAuthOptions) {
        // Both fields are required; guestEmail is checked first, so if both are missing only
        // "options.guestEmail" is reported.
        val reportNotSetError = ConfigurationErrorReporter(options)

        if (options.guestEmail != null) {
            if (options.region != null) {
                mobileClient.startOnboarding(
                        options,
                        CoreOAuthFlowRouter(activity),
                        preferences)
            } else {
                reportNotSetError("options.region")
            }
        } else {
            reportNotSetError("options.guestEmail")
        }
    }

    fun requestMagicLink(email: String,
                         destination: String,
                         listener: Action.OnCompletionListener?
                        ) {
        // A query-only URI, e.g.
        // "?back_to=<customSchemeUriPrefix>runAction&VERSION_NAME=<SDK_VERSION>&sdk_platform=android";
        // consumeMagicLink later checks for the last two names in the returned configs.
        val deepLinkUri = Uri.Builder()
                .appendQueryParameter("back_to", configuration.customSchemeUriPrefix + "runAction")
                .appendQueryParameter("VERSION_NAME", SDK_VERSION)
                .appendQueryParameter("sdk_platform", "android")
                .build()

        // A fresh state is generated and stored in StateManager.state before the request is sent,
        // so a later link is accepted only if it carries this same value.
        myAccountClient
                .getPublicApi()
                .sendMagicLink(
                        MagicLinkRequest(
                                configuration.clientId,
                                email,
                                destination,
                                StateManager.generate().apply { StateManager.state = this },
                                // Drops the leading '?' of the query-only URI
                                deepLinkUri.toString().drop(1)))
                .enqueue(MagicLinkCallback(listener))
    }

    /**
     * Validates the incoming link step by step and stops at the first failure, reporting
     * INVALID_DEEP_LINK_URL to completionCallback when one is given; router can be supplied by
     * tests in place of a new CoreOAuthFlowRouter.
     */
    fun consumeMagicLink(activity: Activity,
                         uri: Uri?,
                         completionCallback: Action.OnCompletionListener?,
                         @VisibleForTesting router: CoreOAuthFlowRouter? = null
                         ) {
        if (uri == null) {
            completionCallback?.onError(
                    MoneytreeLinkException(
                            MoneytreeLinkException.Error.INVALID_DEEP_LINK_URL,
                            IllegalArgumentException("The URI was null.")))
            return
        }

        // The link that opened the app must itself be HTTPS; the real target is carried inside its
        // "url" query parameter.
        if (!URLUtil.isHttpsUrl(uri.toString())) {
            completionCallback?.onError(
                    MoneytreeLinkException(
                            MoneytreeLinkException.Error.INVALID_DEEP_LINK_URL,
                            IllegalArgumentException("The URI was not a valid HTTPS URL.")))
            return
        }

        val data = uri.getQueryParameter("url")
        // The url parameter is URL-safe Base64 of the real target URI; a missing or undecodable
        // parameter gives null and the missing-parameter error below.
        val dataUri = data
                ?.toByteArray()
                ?.let { runCatching { Base64.decode(it, Base64.URL_SAFE) }.getOrNull() }
                ?.let { String(it) }
                ?.let { Uri.parse(it) }

        if (dataUri == null) {
            completionCallback?.onError(
                    MoneytreeLinkException(
                            MoneytreeLinkException.Error.INVALID_DEEP_LINK_URL,
                            IllegalArgumentException(
                                    describeWithUri(uri,
                                            "The intent data URL was missing the query parameter url."))))
            return
        }

        val host = dataUri.host
        // The decoded target must use https (any letter case) and have a host whose name contains
        // "myaccount".
        if (host == null || !"https".equals(dataUri.scheme, ignoreCase = true) || !host.contains("myaccount")) {
            completionCallback?.onError(
                    MoneytreeLinkException(
                            MoneytreeLinkException.Error.INVALID_DEEP_LINK_URL,
                            IllegalArgumentException(
                                    describeWithUri(uri,
                                            "The intent data URL must come from Moneytree."))))
            return
        }

        val state = dataUri.getQueryParameter("state")
        // A missing state, or one from a different request (for example after StateManager.reset
        // on logout), is rejected.
        if (state == null || state != StateManager.state) {
            completionCallback?.onError(
                    MoneytreeLinkException(
                            MoneytreeLinkException.Error.INVALID_DEEP_LINK_URL,
                            IllegalArgumentException(
                                    """
                                    |The data URL state does not match the state used to generate the magic link.
                                    |Magic link only works when using the App that original requested the magic link.
                                    """.trimMargin().trim())))
            return
        }

        // A missing configs parameter becomes the empty string, which fails the check below
        // instead of throwing.
        val configs = dataUri.getQueryParameter("configs").orEmpty()

        // A plain substring test for the two parameter names that requestMagicLink put into the
        // back_to deep link.
        if (!configs.contains("sdk_platform") || !configs.contains("VERSION_NAME")) {
            completionCallback?.onError(
                    MoneytreeLinkException(
                            MoneytreeLinkException.Error.INVALID_DEEP_LINK_URL,
                            IllegalArgumentException(
                                    describeWithUri(
                                            uri,
                                            """
                                               |The data URL was missing at least one of following parameters,
                                               |* sdk_platform
                                               |* VERSION_NAME
                                               |
                                               |The Magic link only works on the App that original requested the link. When opening
                                               |from a different device or app. If this still happens on the same device/app please
                                               |contact Moneytree support.
                                           """.trimMargin().trim())
                            )
                    )
            )

            return
        }

        // The callback is handed to InternalHandler.actionHandler and is not called here on
        // success.
        completionCallback
                ?.let { InternalHandler.actionHandler.add(it) }

        val openRouter = router ?: CoreOAuthFlowRouter(activity)
        openRouter.openWebView(dataUri)
    }

    private fun describeWithUri(uri: Uri, message: String): String {
        return "$message\n\nData given was $uri"
    }

    /**
     * The listener's onSuccess fires right after the settings page is opened, not when the user
     * leaves it.
     */
    fun openSettings(activity: Activity, email: String?, listener: Action.OnCompletionListener?) {
        runWithBrowserCheck(
                activity,
                {
                    CoreOAuthFlowRouter(activity).openWebView(resources.settingsUri(email))

                    listener?.onSuccess()
                },
                BrowserNotSupportedReporter(listener))
    }

    /**
     * Unlike the other browser flows, this one runs no browser check before opening the vault
     * page.
     */
    @JvmOverloads
    fun openVault(request: LinkRequestContext, requestCode: Int = 0) {
        val router = CoreOAuthFlowRouter.create(requestCode, request)
        mobileClient.openVaultPage(
                preferences,
                router,
                object: Authorization.OnCompletionListener {
                    // Set on the first success; after that, any error delivered to this listener
                    // is dropped, so the caller never sees a failure following a success.
                    private var succeeded = false

                    override fun onSuccess(accessToken: String) {
                        succeeded = true

                        // The vault URL is built from the token that was just received, together
                        // with the request's path and service options.
                        val uri = VaultResource(
                                preferences,
                                configuration,
                                request.path,
                                request.vaultOpenServicesOptions)
                                .serviceUrl(accessToken)

                        router.openWebView(uri)

                        request.listener?.onSuccess()
                    }

                    override fun onError(exception: MoneytreeLinkException) {
                        if (succeeded) return

                        // With no listener on the request, the error is only logged.
                        if (request.listener != null) {
                            request.listener.onError(exception)
                        } else {
                            Log.e(TAG, exception.message)
                        }
                    }

                },
                request.guestEmail)
    }

    fun setLifeCycleListener(plugin: LifecycleListenerPlugin) {
        mobileClient.setLifecycleListener(plugin)
    }

    fun stayLoggedIn(value: Boolean) {
        mobileClient.stayLoggedIn = value
    }

    /**
     * Apps configured with a redirectUri need only the Moneytree token; otherwise a guest access
     * token must also be stored.
     */
    fun isLoggedIn(): Boolean {
        return if (configuration.redirectUri != null) {
            TokenStorage.shared.hasMoneytreeToken()
        } else {
            TokenStorage.shared.hasMoneytreeToken() && TokenStorage.shared.hasGuestAccessToken()
        }
    }

    /*
     * Return access token when token is not expired. But if token is almost expired and the
     * stayLoggedIn flag is enabled, then refresh access token automatically and return it. If stayLoggedIn
     * flag is disabled, trigger the authorization flow then return access token back to the caller
     */
    fun getClientAccessToken(listener: Authorization.OnCompletionListener,
                             activity: Activity?
    ) {
        val token = TokenStorage.shared.getGuestToken()

        // A stored token is not enough on its own; the isLoggedIn rules must also hold.
        if (token == null || !isLoggedIn()) {
            listener.onError(MoneytreeLinkException(Error.UNAUTHORIZED))

            return
        }

        // Three outcomes: a token that is not near expiry is returned at once; otherwise
        // stayLoggedIn chooses between re-authorizing through the browser and a refresh-token
        // call.
        if (!token.isAlmostExpired) {
            listener.onSuccess(token.accessToken)
        } else if (!mobileClient.stayLoggedIn) {
            // Re-authorizing needs an activity to open the browser; without one the caller gets
            // NEED_TO_SET_ACTIVITY and tokens stay as they are.
            if (activity == null) {
                listener.onError(MoneytreeLinkException(Error.NEED_TO_SET_ACTIVITY))
            } else {
                // delete the token
                TokenStorage.shared.clear()

                // The caller's listener becomes the PKCE authorization handler, so it receives the
                // token produced by the new sign-in.
                MoneytreeAuthOptions.Builder()
                        .authorizationHandler(listener)
                        .build(configuration)
                        .also { startPKCEFlow(activity, it) }
            }
        } else {
            // The refresh request sends the client id with the stored refresh token;
            // ClientAccessTokenCallback reports the outcome to listener.
            val publicApi = myAccountClient.getPublicApi()
            val call = publicApi.refreshToken(
                    TokenRefreshRequest(
                            clientId = configuration.clientId,
                            refreshToken = token.refreshToken))

            call.enqueue(ClientAccessTokenCallback(listener))
        }
    }

    fun registerDeviceToken(activity: Activity?,
                            deviceToken: String,
                            listener: Api.OnCompletionListener?
    ) {
        // Device-token registration is refused for redirectUri configurations, where isLoggedIn
        // does not require a guest token.
        if (configuration.redirectUri != null) {
            listener?.onError(MoneytreeLinkException(Error.OPERATION_IS_NOT_ALLOWED))

            return
        }

        // The token from getClientAccessToken goes to GetTokenCallback, which is given the
        // registration handler; the activity is passed on for the case where re-authorization is
        // needed.
        getClientAccessToken(
                GetTokenCallback(
                        myAccountClient,
                        RegisterDeviceTokenHandler(deviceToken, listener)),
                activity)
    }

    fun unregisterDeviceToken(activity: Activity?,
                              deviceToken: String,
                              listener: Api.OnCompletionListener?
    ) {
        if (configuration.redirectUri != null) {
            listener?.onError(MoneytreeLinkException(Error.OPERATION_IS_NOT_ALLOWED))

            return
        }

        getClientAccessToken(
                GetTokenCallback(
                        myAccountClient,
                        UnregisterDeviceTokenHandler(deviceToken, listener)),
                activity)
    }

    /**
     * Logout from WebView
     */
    fun logout(activity: Activity) {
        // State and credentials are cleared before the browser check, so they are gone even when
        // no browser is available.
        StateManager.reset()

        deleteCredentials()

        // Without a browser nothing is reported, because EmptyCallback does nothing.
        runWithBrowserCheck(
                activity,
                { mobileClient.logout(preferences, CoreOAuthFlowRouter(activity)) },
                EmptyCallback
        )
    }

    /**
     * Clears all tokens without doing actual logout
     */
    fun deleteCredentials() {
        TokenStorage.shared.clear()
    }

    fun setLogoutHandler(context: Context,
                         listener: Action.OnCompletionListener) {
        // Registered on the application context so that the receiver does not hold the caller's
        // context; each call adds one more receiver.
        LocalBroadcastManager
                .getInstance(context.applicationContext)
                .registerReceiver(
                        LogoutReceiver(listener),
                        IntentFilter().apply {
                            addAction("MoneytreeLinkMobileClient_ACTION_LOGOUT")
                        })
    }

    companion object {
        internal const val TAG = "MoneytreeLinkImpl"
    }
}
