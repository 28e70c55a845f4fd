package com.gallerio.internal

/**
 * What [WebAvailability] found to open the Link pages with.
 */
internal sealed class BrowserStatus {
    object Undefined : BrowserStatus()

    object Error : BrowserStatus()

    /**
     * Carries the package to open, plus whether it supports TWA and immersive display.
     */
    data class CustomTab(
        val customTabPackage: String,
        val twaCapable: Boolean,
        val twaImmersive: Boolean,
    ) : BrowserStatus()
}
