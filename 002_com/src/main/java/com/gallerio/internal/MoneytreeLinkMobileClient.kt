/*
 * Drives sign-in, onboarding, vault and logout by asking the router to open web pages, checking
 * any stored token first. Most entry points reset StateManager, then call validateMTToken. An
 * unexpired token goes straight to the success action. A missing token, or an almost-expired one
 * when stayLoggedIn is false, registers handlers in StateManager and InternalHandler and calls
 * startAuthorizationFlow. Otherwise the token is refreshed asynchronously. startAuthorizationFlow
 * adds a PKCE object and a fresh state to StateManager before building the URI, so that shared
 * state must be set up before each page opens.
 */
package com.gallerio.internal

import android.content.SharedPreferences
import android.support.annotation.VisibleForTesting

import com.gallerio.LinkEnvironment
import com.gallerio.MoneytreeAuthOptions
import com.gallerio.MoneytreeLinkConfiguration
import com.gallerio.MoneytreeLinkException
import com.gallerio.MoneytreeLinkException.Error
import com.gallerio.Region
import com.gallerio.auth.GuestAuthorizationStarter
import com.gallerio.auth.InternalHandler
import com.gallerio.auth.MoneytreeAuthCompletionSimple
import com.gallerio.auth.MoneytreeAuthHandler
import com.gallerio.auth.OAuthCredential
import com.gallerio.auth.OAuthHandler
import com.gallerio.listener.Action
import com.gallerio.listener.Authorization
import com.gallerio.listener.LifecycleListenerPlugin

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MoneytreeLinkMobileClient(private val configuration: MoneytreeLinkConfiguration) {

    /**
     * When false, validateMTToken clears an almost-expired token and starts a new authorization
     * flow instead of refreshing it.
     */
    var stayLoggedIn: Boolean = true
    /**
     * Optional; gets the access token and resource server whenever a token is accepted or
     * refreshed, is told of logout, and is passed to each MoneytreeAuthHandler built here.
     */
    var lifecycleListener: LifecycleListenerPlugin? = null

    /**
     * By default a still-valid token just passes its access token to completionCallback; the
     * callback is queued in InternalHandler only when a browser flow is needed.
     */
    fun startPKCEFlow(
        router: OAuthFlowRouter,
        preferences: SharedPreferences,
        completionCallback: Authorization.OnCompletionListener,
        options: MoneytreeAuthOptions,
        oAuthHandler: OAuthHandler = MoneytreeAuthHandler(lifecycleListener, GuestAuthorizationStarter(configuration, preferences, router, options.region)),
        actionIfTokenIsValid: (OAuthCredential) -> Unit = { credential ->
            completionCallback.onSuccess(credential.accessToken)
        }
    ) {
        StateManager.reset()
        validateMTToken(actionIfTokenIsValid,
            {
                // The handler and queued callback are stored before startAuthorizationFlow opens
                // the web view, so both are already in place when the page is shown.
                StateManager.authHandler = oAuthHandler
                InternalHandler.authHandler.addLast(completionCallback)
                startAuthorizationFlow(preferences, router, options.region, presentSignUp = options.isPresentSignUp, guestEmail = options.guestEmail, forceLogout = options.isForceLogout)
            },
            PKCEErrorHandler(completionCallback)
        )
    }

    fun startAuthorizationCodeFlow(
        router: OAuthFlowRouter,
        preferences: SharedPreferences,
        completionCallback: Action.OnCompletionListener,
        clientState: String,
        options: MoneytreeAuthOptions
    ) {
        StateManager.reset()
        // ActionSuccessHandler ignores the credential, so a valid or refreshed token reports plain
        // success.
        validateMTToken(ActionSuccessHandler(completionCallback),
            {
                // Unlike the PKCE flow, the caller's clientState is passed to
                // GuestAuthorizationStarter.
                StateManager.authHandler = MoneytreeAuthHandler(lifecycleListener, GuestAuthorizationStarter(configuration, preferences, router, options.region, clientState))

                InternalHandler.actionHandler.addLast(completionCallback)
                startAuthorizationFlow(preferences, router, options.region, presentSignUp = options.isPresentSignUp, guestEmail = options.guestEmail, forceLogout = options.isForceLogout)
            },
            ActionErrorHandler(completionCallback)
        )
    }

    /**
     * Skips token validation and opens the onboarding page directly; throws AssertionError when
     * guestEmail or region is null.
     */
    fun startOnboarding(options: MoneytreeAuthOptions, router: OAuthFlowRouter, preferences: SharedPreferences) {
        StateManager.reset()
        // Only when an authorizationHandler is supplied is a PKCE object with the "core/oauth"
        // redirect queued and an auth handler set that forwards the access token.
        options.authorizationHandler?.let { authorizationHandler ->
            StateManager.pkceObject.add(CorePKCE(PKCEConfig(configuration.clientId, configuration.customSchemeUriPrefix + "core/oauth")))
            StateManager.authHandler = MoneytreeAuthHandler(
                lifecycleListener
            ) { credential ->
                authorizationHandler.onSuccess(credential.accessToken)
            }
        }
        options.grantTypeOptions?.completionHandler?.let { completionHandler ->
            InternalHandler.actionHandler.addLast(object : Action.OnCompletionListener {
                // After onboarding succeeds, the caller is notified first, and then a second web
                // flow for authorization starts with the same options.
                override fun onSuccess() {
                    completionHandler.onSuccess()
                    startAuthorizationFlow(preferences, router, options.region, presentSignUp = options.isPresentSignUp, guestEmail = options.guestEmail, forceLogout = options.isForceLogout)
                }

                override fun onError(error: MoneytreeLinkException) {
                    completionHandler.onError(error)
                }
            })
        }

        options.guestEmail?.let { guestEmail ->
            options.region?.let { region ->
                val state = options.grantTypeOptions?.state ?: StateManager.generate()
                StateManager.state = state
                val serviceResource = GuestServiceResource(preferences, configuration)
                val uri = serviceResource.onboardUri(guestEmail, state, region)
                router.openWebView(uri)
            } ?: throw AssertionError("It should be validated beforehand!")
        } ?: throw AssertionError("It should be validated beforehand!")
    }

    fun logout(preferences: SharedPreferences, router: OAuthFlowRouter) {
        val serviceResource = GuestServiceResource(preferences, configuration)
        val uri = serviceResource.logoutUri()
        router.openWebView(uri)
        lifecycleListener?.detectLogout()
    }

    fun openVaultPage(
        preferences: SharedPreferences,
        router: OAuthFlowRouter,
        completionCallback: Authorization.OnCompletionListener,
        guestEmail: String?
    ) {
        // Does not call StateManager.reset(), and always starts with no region, no sign-up and no
        // forced logout.
        validateMTToken(
            AuthorizationSuccessHandler(completionCallback),
            {
                StateManager.authHandler = MoneytreeAuthHandler(lifecycleListener, MoneytreeAuthCompletionSimple(completionCallback))
                InternalHandler.authHandler.addLast(completionCallback)
                startAuthorizationFlow(preferences, router, null, presentSignUp = false, guestEmail = guestEmail, forceLogout = false)
            },
            AuthorizationErrorHandler(completionCallback)
        )
    }

    /**
     * Calls exactly one of the three actions on every path: valid token (now or after refresh), no
     * usable token, or refresh failure. The provider and API are parameters so tests can replace
     * them.
     */
    @VisibleForTesting
    internal fun validateMTToken(
        actionIfTokenIsValid: (OAuthCredential) -> Unit,
        actionIfTokenIsInvalid: () -> Unit,
        actionIfError: (MoneytreeLinkException) -> Unit,
        tokenProvider: TokenProvider = TokenStorage.shared,
        mtTokenApi: PublicApi = MyAccountClient(configuration.linkEnvironment).publicApi
    ) {
        tokenProvider.galleRioToken()?.let { oAuthCredential ->
            // we have an existing token
            when {
                // The valid path runs synchronously on the caller's thread; only the refresh path
                // completes later on a Retrofit callback.
                !oAuthCredential.isAlmostExpired() -> {
                    // we have a valid token
                    lifecycleListener?.supply(oAuthCredential.accessToken, oAuthCredential.resourceServer)
                    actionIfTokenIsValid(oAuthCredential)
                }
                !stayLoggedIn -> {
                    tokenProvider.clear()
                    actionIfTokenIsInvalid()
                }
                else -> {
                    // try to get a new token
                    mtTokenApi.refreshToken(TokenRefreshRequest(clientId = getClientId(), refreshToken = oAuthCredential.refreshToken)).enqueue(object : Callback<OAuthCredential> {
                        override fun onResponse(call: Call<OAuthCredential>, response: Response<OAuthCredential>) {
                            response.body()?.let {
                                tokenProvider.setMoneytreeToken(it)
                                lifecycleListener?.supply(it.accessToken, it.resourceServer)
                                actionIfTokenIsValid(it)
                            } ?: run {
                                // Retrofit leaves body null for non-2xx responses. For example,
                                // 401 maps to NEED_TO_LOGIN and 500 maps to
                                // FAILED_TO_GET_VALID_RESPONSE, and both then go through
                                // onFailure.
                                val error: Error = if (response.code() == 401) Error.NEED_TO_LOGIN else Error.FAILED_TO_GET_VALID_RESPONSE
                                onFailure(call, MoneytreeLinkException(error))
                            }
                        }

                        override fun onFailure(call: Call<OAuthCredential>, error: Throwable) {
                            // Only a NEED_TO_LOGIN error clears the stored token; any other
                            // throwable, such as a network error, is wrapped as
                            // FAILED_TO_GET_VALID_RESPONSE with the original as cause.
                            val e: MoneytreeLinkException = (error as? MoneytreeLinkException)?.also {
                                if (it.error == Error.NEED_TO_LOGIN) {
                                    tokenProvider.clear()
                                }
                            }
                                    ?: MoneytreeLinkException(Error.FAILED_TO_GET_VALID_RESPONSE, error)
                            actionIfError(e)
                        }
                    })
                }
            }
        } ?: run {
            // we have no token
            actionIfTokenIsInvalid()
        }
    }

    internal fun startAuthorizationFlow(
        preferences: SharedPreferences,
        router: OAuthFlowRouter,
        region: Region?,
        presentSignUp: Boolean = false,
        guestEmail: String? = null,
        forceLogout: Boolean = false) {
        // Each call appends another PKCE object with the "mt/oauth" redirect, unlike onboarding's
        // "core/oauth".
        StateManager.pkceObject.add(CorePKCE(PKCEConfig(getClientId(), configuration.customSchemeUriPrefix + "mt/oauth")))
        // A new state is generated on every call, stored in StateManager and also sent in the
        // authorization URI.
        val state = StateManager.generate()
        StateManager.state = state
        val serviceResource = GuestServiceResource(preferences, configuration)
        val uri = serviceResource.startAuthorizationUri(
            getClientId(),
            state,
            region,
            presentSignUp = presentSignUp,
            guestEmail = guestEmail,
            forceLogout = forceLogout
        )
        router.openWebView(uri)
    }

    /**
     * Used for token refresh, PKCE config and the authorization URI, while onboarding's PKCE uses
     * configuration.clientId. The when must cover every LinkEnvironment value.
     */
    fun getClientId(): String = when (configuration.linkEnvironment) {
        LinkEnvironment.Staging -> "YOUR_STAGING_CLIENT_ID"
        LinkEnvironment.Production -> "YOUR_PRODUCTION_CLIENT_ID"
    }

    companion object {
        const val TAG = "MoneytreeLinkMobile"
        const val ACTION_LOGOUT = "MoneytreeLinkMobileClient_ACTION_LOGOUT"
    }
}
