/*
 * Picks the client id from the configuration's environment; the exhaustive when needs a branch for
 * each new environment.
 */
package com.gallerio.internal

import com.gallerio.LinkEnvironment
import com.gallerio.MoneytreeLinkConfiguration

internal val MoneytreeLinkConfiguration.sdkClientId: String
    get() = when (linkEnvironment) {
        LinkEnvironment.Staging -> "YOUR_STAGING_CLIENT_ID"
        LinkEnvironment.Production -> "YOUR_PRODUCTION_CLIENT_ID"
    }
