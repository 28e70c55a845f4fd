/*
 * Declares a package-internal constant holding the text "staging".
 */
package com.gallerio.internal

internal const val STAGING_LINK_ENVIRONMENT_SUFFIX = "staging"
