/*
 * Turns public SDK requests into sagas started on an Activity: login by PKCE or code grant, token
 * upgrade, onboarding, logout, the vault page and magic links. Each saga is an ordered list of
 * actions. Most entry points first pass through validateMTToken, which reads the stored Moneytree
 * token and calls exactly one of three callbacks: usable token, no token, or failed refresh. Token
 * state lives in TokenStorage.shared, which the flows read and sometimes clear. Failures go to
 * InternalHandler.actionHandler instead of being thrown, and refreshed tokens are also handed to
 * every session plugin.
 */
package com.gallerio.internal

import android.app.Activity
import android.net.Uri
import android.util.Base64
import android.webkit.URLUtil

import com.gallerio.LinkAuthOptions
import com.gallerio.LinkError
import com.gallerio.LinkRequestContext
import com.gallerio.MoneytreeLinkConfiguration
import com.gallerio.MoneytreeLinkException
import com.gallerio.Region
import com.gallerio.auth.model.OAuthCredential
import com.gallerio.internal.LinkSagaContext.Companion.startSaga
import com.gallerio.internal.OpenVaultAction.Companion.toOpenVaultAction
import com.gallerio.listener.LifecycleListenerPlugin

/**
 * stayLoggedIn is mutable and is read on every validateMTToken call, so changing it affects the
 * next flow. It decides whether an expired token is refreshed or discarded.
 */
class MoneytreeLinkMobileClient(private val configuration: MoneytreeLinkConfiguration, private val sessionPlugins: List<LifecycleListenerPlugin> = emptyList(), var stayLoggedIn: Boolean = true) {

    /**
     * Redirect URI is the configured prefix plus "mt/oauth", used with the SDK client id for the
     * Moneytree token.
     */
    private fun getMtPkceConfig(): PKCEConfig {
        return PKCEConfig(configuration.sdkClientId, configuration.customSchemeUriPrefix + "mt/oauth")
    }

    /**
     * Same shape as the Moneytree config, but with the app's clientId and the "core/oauth" suffix.
     */
    private fun getCorePkceConfig(): PKCEConfig {
        return PKCEConfig(configuration.clientId, configuration.customSchemeUriPrefix + "core/oauth")
    }

    fun startPKCEFlow(activity: Activity, options: LinkAuthOptions) {
        validateMTToken(
            hasSdkToken = {
                val clientToken = TokenStorage.shared.clientToken
                if (clientToken == null) {
                    // No client token alongside the SDK token: start over from a clean state.
                    TokenStorage.shared.clearTokens()
                    // The second pass runs validateMTToken again against the cleared storage.
                    startPKCEFlow(activity, options)
                } else {
                    // Both tokens are already stored, so the stored client token is reported
                    // directly and no saga starts; the credential passed to this callback is not
                    // used.
                    InternalHandler.actionHandler.onAuthorized(clientToken)
                }
            },
            noSdkToken = {
                activity.startSaga(
                    configuration,
                    LinkSaga.AuthPkce,
                    LinkOptions(options.email, options.region, options.forceLogout, options.presentSignup),
                    listOf(
                        ObtainClientTokenAction.create(getCorePkceConfig()),
                        ObtainMoneytreeTokenAction.create(getMtPkceConfig())
                    )
                )
            },
            actionIfError = { error ->
                InternalHandler.actionHandler.onError(error)
            }
        )
    }

    /**
     * When an SDK token exists it is cleared and the flow restarts, so an existing session never
     * skips this saga.
     */
    @Deprecated(message = "Code Grant without PKCE is not supported anymore. Will be removed in upcoming versions.")
    fun startAuthorizationCodeFlow(activity: Activity, options: LinkAuthOptions) {
        validateMTToken(
            hasSdkToken = {
                TokenStorage.shared.clearTokens()
                startAuthorizationCodeFlow(activity, options)
            },
            noSdkToken = {
                activity.startSaga(
                    configuration,
                    LinkSaga.AuthCode,
                    LinkOptions(options.email, options.region, options.forceLogout, options.presentSignup),
                    listOf(
                        CodeGrantAction(options.authFlow.state),
                        ObtainMoneytreeTokenAction.create(getMtPkceConfig())
                    )
                )
            },
            actionIfError = { error ->
                InternalHandler.actionHandler.onError(error)
            }
        )
    }

    /**
     * Needs an existing Moneytree token; with none it reports FAILED_TO_GET_VALID_RESPONSE and
     * does not fetch one.
     */
    fun startUpgradeTokenFlow(activity: Activity) {
        validateMTToken(
            hasSdkToken = {
                activity.startSaga(configuration, LinkSaga.AuthPkce, actions = listOf(UpgradeTokenAction.create(getCorePkceConfig())))
            },
            noSdkToken = {
                InternalHandler.actionHandler.onError(
                    MoneytreeLinkException.toException(LinkError.FAILED_TO_GET_VALID_RESPONSE, Exception("MT token is required but missing..."))
                )
            },
            actionIfError = { error ->
                InternalHandler.actionHandler.onError(error)
            }
        )
    }

    /**
     * Skips validateMTToken entirely. The state nonce is stored before the saga starts, the region
     * is fixed to JAPAN whatever options.region holds, and isPkce changes only the saga type, not
     * the actions.
     */
    fun startOnboarding(activity: Activity, options: LinkAuthOptions, isPkce: Boolean) {
        TokenStorage.shared.stateNonce = options.authFlow.state
        val actions = mutableListOf<LinkSagaAction>(OnboardingAction(CorePKCE.create(getCorePkceConfig()), options.authFlow.state))
        actions.add(ObtainMoneytreeTokenAction.create(getMtPkceConfig()))
        activity.startSaga(configuration, if (isPkce) LinkSaga.AuthPkce else LinkSaga.AuthCode, LinkOptions(options.email, Region.JAPAN), actions.toList())
    }

    /**
     * Starts only the logout saga; this method clears no tokens itself.
     */
    fun logout(activity: Activity) {
        val logoutUri = MyAccountResource(configuration).logoutUri()
        activity.startSaga(configuration, LinkSaga.Logout, actions = listOf(LogoutAction(logoutUri)))
    }

    /**
     * Without a token, the Moneytree token action is queued ahead of the vault action so the page
     * opens after login.
     */
    fun openVaultPage(activity: Activity, request: LinkRequestContext) {
        validateMTToken(
            hasSdkToken = {
                activity.startSaga(configuration, LinkSaga.Vault, actions = listOf(request.toOpenVaultAction()))
            },
            noSdkToken = {
                activity.startSaga(
                    configuration,
                    LinkSaga.Vault,
                    LinkOptions(request.userEmail),
                    listOf(
                        ObtainMoneytreeTokenAction.create(getMtPkceConfig()),
                        request.toOpenVaultAction()
                    )
                )
            },
            actionIfError = { error ->
                InternalHandler.actionHandler.onError(error)
            }
        )
    }

    /**
     * Checks run in a fixed order: no token, usable token, stayLoggedIn off, then refresh.
     * Storage, API and clock are parameters with defaults, so other instances can be passed in.
     */
    internal fun validateMTToken(
        hasSdkToken: (OAuthCredential) -> Unit,
        noSdkToken: () -> Unit,
        actionIfError: (MoneytreeLinkException) -> Unit,
        tokenStorage: TokenStorage = TokenStorage.shared,
        tokenApi: TokenApi = TokenApi(configuration, tokenStorage),
        now: () -> Long = { System.currentTimeMillis() }
    ) {
        val token = tokenStorage.moneytreeToken
        if (token == null) {
            noSdkToken()
            return
        }
        // Viability is judged against the supplied clock, not read from the system time directly.
        if (token.isViable(now)) {
            hasSdkToken(token)
            return
        }
        // With stayLoggedIn off, an expired token is dropped and the caller is treated as having
        // no token instead of being refreshed.
        if (!stayLoggedIn) {
            tokenStorage.clearTokens()
            noSdkToken()
            return
        }
        // Refresh the expired token and notify the session plugins of the new session.
        tokenApi.tokenRefresh(
            token.refreshToken,
            { newToken ->
                sessionPlugins.forEach { it.supply(newToken.accessToken, newToken.resourceServer) }
                // Plugins receive the new access token and resource server before the caller's
                // callback runs.
                hasSdkToken(newToken)
            },
            { error ->
                actionIfError(MoneytreeLinkException.toException(LinkError.FAILED_TO_GET_VALID_RESPONSE, error.cause))
            },
            LinkTokenType.Moneytree
        )
    }

    /**
     * Validates a magic-link deep link and starts the magic-link saga with the link carried inside
     * it.
     */
    fun consumeMagicLink(activity: Activity, uri: Uri) {
        // Any non-HTTPS URI is rejected before its query is read.
        if (!URLUtil.isHttpsUrl(uri.toString())) {
            InternalHandler.actionHandler.onError(MoneytreeLinkException.toException(LinkError.INVALID_DEEP_LINK_URL, IllegalArgumentException("The URI was not a valid HTTPS URL.")))
            return
        }
        // runCatching turns a Base64 decoding failure into null, so bad input reaches the error
        // path instead of throwing.
        val magicLinkUri = uri.getQueryParameter("url")
            ?.let { runCatching { Base64.decode(it.toByteArray(Charsets.UTF_8), Base64.URL_SAFE) }.getOrNull() }
            ?.let { Uri.parse(String(it, Charsets.UTF_8)) }
        // Null when the "url" query parameter is absent or not valid Base64; a present but empty
        // parameter still produces a Uri.
        if (magicLinkUri != null) {
            // The saga gets both client ids and the scheme prefix, so it can complete the core and
            // Moneytree logins.
            activity.startSaga(configuration, LinkSaga.AuthMagicLink, actions = listOf(ConsumeMagicLinkAction(magicLinkUri, configuration.clientId, configuration.sdkClientId, configuration.customSchemeUriPrefix)))
            return
        }
        // Reached when "url" is absent or not valid Base64.
        InternalHandler.actionHandler.onError(MoneytreeLinkException.toException(LinkError.INVALID_DEEP_LINK_URL, IllegalArgumentException(buildMissingQueryMessage(uri))))
    }

    /**
     * Keeps the same plugins and the current stayLoggedIn value but takes the new configuration.
     */
    fun copy(configuration: MoneytreeLinkConfiguration): MoneytreeLinkMobileClient {
        return MoneytreeLinkMobileClient(configuration, sessionPlugins, stayLoggedIn)
    }

    companion object {
        const val TAG = "MoneytreeLinkMobile"

        /**
         * The full incoming URI is appended so the error shows what was received.
         */
        private fun buildMissingQueryMessage(uri: Uri): String {
            return "The intent data URL was missing the query parameter url." + "\n\nData given was " + uri
        }
    }
}
