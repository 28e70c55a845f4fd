/*
 * Builds the https URL that opens the Vault service for the configured link environment. It
 * carries the client id, an optional access token and path, the open-services type, group and
 * search, caller-supplied pairs, and the configuration's own settings.
 */
package com.gallerio.internal

import android.net.Uri
import com.gallerio.MoneytreeLinkConfiguration
import com.gallerio.VaultOpenServicesOptions

internal class VaultResource(
    private val configuration: MoneytreeLinkConfiguration,
    private val path: String? = null,
    private val openServicesOptions: VaultOpenServicesOptions? = null,
    private val extraParams: List<Pair<String, String>> = emptyList()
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
            .appendConfigs(configuration = configuration, null, true)
            .build()
            .normalize()
    }
}
