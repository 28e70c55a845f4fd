/*
 * Builds the HTTPS Vault URL for the configured environment. It combines the client ID, an
 * optional access token, an optional path, optional type, group and search filters,
 * caller-supplied extra parameters, and a configs parameter that always marks a new session.
 */
package com.gallerio.internal

import android.net.Uri

import com.gallerio.MoneytreeLinkConfiguration
import com.gallerio.VaultOpenServicesOptions

internal class VaultResource(
    val configuration: MoneytreeLinkConfiguration,
    val path: String?,
    val openServicesOptions: VaultOpenServicesOptions?,
    val extraParams: List<Pair<String, String>>
) {
    fun serviceUrl(mtToken: String? = null): Uri {
        return Uri.Builder()
            .authority(Service.Vault.authority(configuration.linkEnvironment))
            .scheme("https")
            .appendQueryParameter("client_id", configuration.clientId)
            .notNullAppendQueryParameter("access_token", mtToken)
            .notNullAppendEncodedPath(path)

            .notNullAppendQueryParameter("type", openServicesOptions?.type)
            .notNullAppendQueryParameter("group", openServicesOptions?.group)
            .notNullAppendQueryParameter("search", openServicesOptions?.search)

            .appendPairListAsQueryParameters(extraParams)
            .appendConfigs(configuration = configuration, isNewSession = true)
            .build()
    }
}
