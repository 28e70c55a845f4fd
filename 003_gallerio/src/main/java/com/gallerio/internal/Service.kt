/*
 * Maps each backend service to its host name under gallerio.com. Production uses the bare service
 * name, and every other environment goes through subdomain, which adds "-staging" only for
 * Staging.
 */
package com.gallerio.internal

import androidx.annotation.RestrictTo
import com.gallerio.LinkEnvironment

@RestrictTo(RestrictTo.Scope.LIBRARY)
enum class Service(private val serviceName: String) {
    App("app"),
    MyAccount("myaccount"),
    Vault("vault"),
    LinkKit("linkkit"),
    LinkApi("jp-api");

    fun equalWith(subdomain: String): Boolean {
        // This is a substring match, so a host such as "vault-staging" also matches Vault.
        return subdomain.contains(this.serviceName)
    }

    fun authority(environment: LinkEnvironment): String {
        return when (environment) {
            LinkEnvironment.Production -> "$serviceName.gallerio.com"
            else -> {
                val subdomain: String = when (this) {
                    App -> subdomain(environment, "app")
                    MyAccount -> subdomain(environment, "myaccount")
                    Vault -> subdomain(environment, "vault")
                    LinkKit -> subdomain(environment, "linkkit")
                    LinkApi -> subdomain(environment, "jp-api")
                }
                "$subdomain.gallerio.com"
            }
        }
    }

    private fun subdomain(environment: LinkEnvironment, api: String): String {
        // The condition is true exactly when environment is Staging, whatever api is. For example,
        // LinkApi in Staging gives "jp-api-staging", and other non-production environments give
        // "jp-api".
        val env = if (environment == LinkEnvironment.Staging &&
            api.endsWith("api") || environment == LinkEnvironment.Staging
        ) {
            "-staging"
        } else {
            ""
        }

        return "$api$env"
    }
}
