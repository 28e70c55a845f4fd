/*
 * Holds the vault services options, user email and path of a link request, made either directly
 * through create or through a Builder whose fields are set by chained calls. The Builder's build
 * resolves the path: "services" when options are set or when either path part is missing,
 * otherwise the path joined with the suffix.
 */
package com.gallerio

import androidx.annotation.Keep

@Keep
class LinkRequestContext private constructor(
    val vaultOpenServicesOptions: VaultOpenServicesOptions? = null,
    val userEmail: String? = null,
    val path: String? = null
) {
    companion object {
        private const val VAULT_SERVICES = "services"

        @JvmStatic
        fun builder(): Builder = Builder()

        /**
         * Stores the path exactly as given, without the "services" fallback that build applies.
         */
        fun create(
            vaultOpenServicesOptions: VaultOpenServicesOptions? = null,
            userEmail: String? = null,
            path: String? = null
        ) = LinkRequestContext(vaultOpenServicesOptions, userEmail, path)
    }

    class Builder {
        var vaultOpenServicesOptions: VaultOpenServicesOptions? = null
        var path: String? = null
        var userEmail: String? = null
        var pathSuffix: String? = null

        fun vaultOpenServicesOptions(options: VaultOpenServicesOptions) = apply {
            this.vaultOpenServicesOptions = options
        }

        fun path(path: String) = apply { this.path = path }
        fun userEmail(userEmail: String) = apply { this.userEmail = userEmail }
        /**
         * Prepends a slash, so path "albums" with suffix "42" becomes "albums/42" in build.
         */
        fun pathSuffix(pathSuffix: String) = apply { this.pathSuffix = "/$pathSuffix" }

        fun build(): LinkRequestContext {
            val options  = vaultOpenServicesOptions
            val basePath = path
            val suffix   = pathSuffix
            val finalPath = when {
                // Options take priority: any non-null options yield "services", ignoring path and
                // suffix.
                options != null                                      -> VAULT_SERVICES                     // requesting all services
                !(basePath.isNullOrEmpty() || suffix.isNullOrEmpty()) -> "$basePath$suffix"                 // path and suffix given
                else                                                  -> VAULT_SERVICES                     // path or suffix missing
            }
            // The user email passes through unchanged and may be null.
            return create(options, userEmail, finalPath)
        }
    }
}
