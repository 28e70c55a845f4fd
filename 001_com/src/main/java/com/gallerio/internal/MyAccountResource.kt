/*
 * Builds the HTTPS URIs for the account web service that the saga actions open in a browser. Each
 * builder starts from baseUrl, which sets the scheme, the authority for the configured link
 * environment and a path. It then adds query parameters and ends with appendConfigs, build and
 * normalize. The class keeps no state beyond the constructor's configuration, so one instance can
 * build any number of URIs.
 */
package com.gallerio.internal

import android.net.Uri
import com.gallerio.MoneytreeLinkConfiguration
import com.gallerio.Region

internal class MyAccountResource(private val configuration: MoneytreeLinkConfiguration) {

    /**
     * Sends the SDK's own client id as client_id and the configured cobrand id as
     * cobrand_client_id. The redirect points at the mt/oauth path under the SDK scheme, and PKCE
     * parameters are added unconditionally. Country is added only when a region is given, and
     * presentSignUp switches the action passed to appendConfigs from Login to SignUp.
     */
    fun mtTokenExchangeUri(sdkClientId: String, state: String, region: Region?, pkceValue: PKCE, presentSignUp: Boolean = false, userEmail: String? = null): Uri =
        baseUrl("oauth/authorize")
            .appendQueryParameter("client_id", sdkClientId)
            .appendQueryParameter("cobrand_client_id", configuration.clientId)
            .appendQueryParameter("redirect_uri", configuration.customSchemeUriPrefix + "mt/oauth")
            .appendQueryParameter("response_type", "code")
            .appendQueryParameter("state", state)
            .appendPKCEParameters(pkceValue)
            .apply {
                region?.let {
                    appendQueryParameter("country", it.toValue())
                }
            }
            .appendConfigs(
                configuration,
                if (presentSignUp) AuthAction.SignUp else AuthAction.Login,
                true,
                false,
                userEmail
            )
            .build().normalize()

    fun logoutUri(): Uri =
        baseUrl("guests/sign_out")
            .appendQueryParameter("client_id", configuration.clientId)
            .appendConfigs(configuration)
            .build().normalize()

    /**
     * Here the region is required, so country is always present, and the email is always handed to
     * appendConfigs.
     */
    fun onboardUri(email: String, state: String, country: Region, pkce: PKCE): Uri =
        baseUrl("onboard")
            .appendQueryParameter("client_id", configuration.clientId)
            .appendQueryParameter("response_type", "code")
            .appendQueryParameter("scope", configuration.scope)
            .appendQueryParameter("state", state)
            .appendQueryParameter("country", country.toValue())
            .apply {
                // Use the configured redirect URI, otherwise fall back to the SDK scheme together with PKCE
                configuration.redirectUri?.let { appendQueryParameter("redirect_uri", it) } ?:
                run {
                    // This block runs only when redirectUri is null, because appendQueryParameter
                    // returns the non-null builder and so stops the elvis.
                    appendQueryParameter("redirect_uri", configuration.customSchemeUriPrefix + "core/oauth")
                    appendPKCEParameters(pkce)
                }
            }
            .appendConfigs(configuration, AuthAction.Login, email = email)
            .build().normalize()

    /**
     * Uses the same redirect fallback as onboardUri, but PKCE stays optional even on the
     * core/oauth branch. With pkceValue null, only the redirect is added. isNativePlatformLogin is
     * true exactly when no redirect URI is configured, which is the same case that takes the
     * fallback.
     */
    fun clientTokenAuthUri(
        state: String,
        country: Region?,
        pkceValue: PKCE? = null,
        presentSignUp: Boolean = false,
        userEmail: String? = null,
        forceLogout: Boolean = false
    ): Uri =
        baseUrl("oauth/authorize")
            .appendQueryParameter("client_id", configuration.clientId)
            .appendQueryParameter("response_type", "code")
            .appendQueryParameter("scope", configuration.scope)
            .appendQueryParameter("state", state)
            .apply {
                country?.let {
                    appendQueryParameter("country", it.toValue())
                }
                configuration.redirectUri?.let { appendQueryParameter("redirect_uri", it) } ?: run {
                    appendQueryParameter("redirect_uri", configuration.customSchemeUriPrefix + "core/oauth")
                    pkceValue?.let { appendPKCEParameters(it) }
                }
            }
            .appendConfigs(
                configuration = configuration,
                authAction = if (presentSignUp) AuthAction.SignUp else AuthAction.Login,
                cobrand = true,
                false,
                email = userEmail,
                forceLogout = forceLogout,
                isNativePlatformLogin = configuration.redirectUri == null
            )
            .build().normalize()

    fun settingsUri(email: String? = null): Uri {
        return baseUrl("settings")
            .appendQueryParameter("client_id", configuration.clientId)
            .appendConfigs(configuration, cobrand = true, email = email)
            .build().normalize()
    }

    /**
     * appendEncodedPath adds the path without re-encoding it, so a value such as oauth/authorize
     * stays two segments and its slash is not escaped.
     */
    private fun baseUrl(path: String) = Uri.Builder()
        .authority(Service.MyAccount.authority(configuration.linkEnvironment))
        .scheme("https")
        .appendEncodedPath(path)
}
