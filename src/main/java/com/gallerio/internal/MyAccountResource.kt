/*
 * Builds the https URIs the SDK opens on the account web service. Every builder starts from
 * baseUrl, whose host depends on the configured link environment. Most then set the state as a raw
 * query with encodedQuery, so it is inserted without encoding, and add the other parameters
 * encoded with appendQueryParameter. appendConfigs then adds the shared configuration parameters
 * where it is called.
 */
package com.gallerio.internal

import android.net.Uri
import com.gallerio.MoneytreeLinkConfiguration
import com.gallerio.Region

internal class MyAccountResource(private val configuration: MoneytreeLinkConfiguration) {
    fun clientTokenAuthUri(
        state: String,
        country: Region?,
        pkceValue: PKCE? = null,
        presentSignUp: Boolean,
        userEmail: String?,
        forceLogout: Boolean
    ) : Uri = baseUrl("oauth/authorize").encodedQuery("state=${state}")
        .appendQueryParameter("client_id", configuration.clientId)
        .appendQueryParameter("response_type", "code")
        .appendQueryParameter("scope", configuration.scope)
        .apply { country?.let { appendQueryParameter("country", it.toValue()) } }
        .also {
            // The when result is discarded by also, but appendQueryParameter changes the builder
            // itself, so the chosen branch still takes effect.
            when (val redirectUri = configuration.redirectUri) {
                null -> it.appendQueryParameter("redirect_uri", "${configuration.customSchemeUriPrefix}core/oauth")
                    .apply { pkceValue?.let { pkce -> appendPKCEParameters(pkce) } }
                else -> it.appendQueryParameter("redirect_uri", redirectUri)
            }
        }
        .appendConfigs(configuration, (if (presentSignUp) AuthAction.SignUp else AuthAction.Login), true, false, userEmail, forceLogout)
        .build()

    /**
     * The redirect is always the custom-scheme "mt/oauth" path and PKCE is always sent. client_id
     * carries sdkClientId, and cobrand_client_id carries the configured client id.
     */
    fun mtTokenExchangeUri(sdkClientId: String, state: String, region: Region?, pkceValue: PKCE, presentSignUp: Boolean = false, userEmail: String? = null)
        : Uri = baseUrl("oauth/authorize").encodedQuery("state=${state}")
        .appendQueryParameter("client_id", sdkClientId)
        .appendQueryParameter("cobrand_client_id", configuration.clientId)
        .appendQueryParameter("redirect_uri", "${configuration.customSchemeUriPrefix}mt/oauth")
        .appendQueryParameter("response_type", "code")
        .appendPKCEParameters(pkceValue)
        .also { region?.let { region -> it.appendQueryParameter("country", region.toValue()) } }
        .appendConfigs(configuration, (if (presentSignUp) AuthAction.SignUp else AuthAction.Login), true, false, userEmail)
        .build()

    /**
     * The logout URI carries no state and no PKCE, only the client id and the shared configs.
     */
    fun logoutUri(): Uri = baseUrl("guests/sign_out").appendQueryParameter("client_id", configuration.clientId)
        .appendConfigs(configuration)
        .build()

    /**
     * The country is required here. The redirect rule matches clientTokenAuthUri, except that PKCE
     * is mandatory on the custom-scheme branch.
     */
    fun onboardUri(email: String, state: String, country: Region, pkce: PKCE): Uri = baseUrl("onboard").encodedQuery("state=${state}")
        .appendQueryParameter("client_id", configuration.clientId)
        .appendQueryParameter("response_type", "code")
        .appendQueryParameter("scope", configuration.scope)
        .appendQueryParameter("country", country.toValue())
        .also {
            when (val redirectUri = configuration.redirectUri) {
                null -> it.appendQueryParameter("redirect_uri", "${configuration.customSchemeUriPrefix}core/oauth")
                    .appendPKCEParameters(pkce)
                else -> it.appendQueryParameter("redirect_uri", redirectUri)
            }
        }
        .appendConfigs(configuration, AuthAction.Login, userEmail = email)
        .build()

    /**
     * This URI always redirects to the custom-scheme "core/oauth" path, even when a redirectUri is
     * configured. It also skips appendConfigs, and the access token is sent behind a fixed literal
     * prefix.
     */
    fun upgradeTokenUri(state: String, accessToken: String, pkce: PKCE): Uri = baseUrl("oauth/upgrade/authorize").encodedQuery("state=${state}")
        .appendQueryParameter("client_id", configuration.clientId)
        .appendQueryParameter("response_type", "code")
        .appendQueryParameter("scope", configuration.scope)
        .appendQueryParameter("mt_token", "MTTOKEN${accessToken}")
        .appendQueryParameter("redirect_uri", "${configuration.customSchemeUriPrefix}core/oauth")
        .appendPKCEParameters(pkce)
        .build()

    fun settingsUri(email: String?, state: String): Uri = baseUrl("settings").encodedQuery("state=${state}")
        .appendQueryParameter("client_id", configuration.clientId)
        .appendConfigs(configuration, hideBackButtonAndLegalFooter = true, userEmail = email)
        .build()

    /**
     * appendEncodedPath adds the path unencoded, so callers pass literal path segments.
     */
    private fun baseUrl(path: String) = Uri.Builder()
        .authority(Service.MyAccount.authority(configuration.linkEnvironment))
        .scheme("https")
        .appendEncodedPath(path)
}
