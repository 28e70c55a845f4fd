/*
 * Describes a request's target: optional vault services options, a user email and a path. Builder
 * chooses the path. When no services options are set and both a path and a suffix are given, it
 * joins the path and suffix. In every other case it falls back to the services constant and drops
 * any given path. create instead stores the path exactly as passed.
 */
package com.gallerio

import androidx.annotation.Keep

import kotlin.jvm.JvmStatic

@Keep
class LinkRequestContext private constructor(
    val vaultOpenServicesOptions: VaultOpenServicesOptions? = null,
    val userEmail: String? = null,
    val path: String? = null,
) {

    companion object {
        @JvmStatic
        fun builder() = Builder()

        fun create(
            vaultOpenServicesOptions: VaultOpenServicesOptions? = null,
            userEmail: String? = null,
            path: String? = null,
        ): LinkRequestContext = LinkRequestContext(
            vaultOpenServicesOptions = vaultOpenServicesOptions,
            userEmail = userEmail,
            path = path,
        )

        private const val VAULT_SERVICES = "services"
    }

    class Builder {
        private var vaultOpenServicesOptions: VaultOpenServicesOptions? = null
        private var path: String? = null
        private var userEmail: String? = null
        private var pathSuffix: String? = null

        fun vaultOpenServicesOptions(options: VaultOpenServicesOptions) = apply {
            vaultOpenServicesOptions = options
        }

        fun path(path: String) = apply {
            this.path = path
        }

        fun userEmail(userEmail: String) = apply {
            this.userEmail = userEmail
        }

        fun pathSuffix(pathSuffix: String) = apply {
            // The slash is added here, so path("/a") with pathSuffix("x") builds "/a/x".
            this.pathSuffix = "/$pathSuffix"
        }

        fun build(): LinkRequestContext {
            // Once set, pathSuffix is at least "/", so its check here only tests whether
            // pathSuffix was called.
            val isConnector = vaultOpenServicesOptions == null && !path.isNullOrEmpty() && !pathSuffix.isNullOrEmpty()
            return LinkRequestContext(
                vaultOpenServicesOptions = vaultOpenServicesOptions,
                userEmail = userEmail,
                path = if (isConnector) "$path$pathSuffix" else VAULT_SERVICES,
            )
        }
    }
}
