/*
 * Maps each backend service to its host name under gallerio.com for a given environment.
 */
package com.gallerio.internal

import com.gallerio.LinkEnvironment

/**
 * serviceName is the first host label; for example, LinkApi gives "jp-api".
 */
internal enum class Service(private val serviceName: String) {
    MyAccount("myaccount"),
    Vault("vault"),
    LinkKit("linkkit"),
    LinkApi("jp-api");

    fun authority(environment: LinkEnvironment): String {
        // Only Staging adds a suffix; every other environment yields an empty one.
        val suffix = when (environment) {
            LinkEnvironment.Staging -> when (this) {
                LinkApi -> "-staging"
                else -> "-staging"
            }
            else -> ""
        }

        // For example, MyAccount in Staging gives "myaccount-staging.gallerio.com". Other
        // environments give "myaccount.gallerio.com".
        return "$serviceName$suffix.gallerio.com"
    }
}
