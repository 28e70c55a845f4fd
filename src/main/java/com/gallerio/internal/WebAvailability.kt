package com.gallerio.internal

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import com.gallerio.internal.util.queryIntentServicesCompat
import com.gallerio.internal.util.resolveActivityCompat

/**
 * Holds the outcome of the last browser lookup; every call to getBrowserStatus queries the package
 * manager again.
 */
internal object WebAvailability {

    const val TAG = "WebAvailability"

    /**
     * Stays Undefined until the first lookup; each later lookup overwrites it, including with
     * Error.
     */
    var browserStatus: BrowserStatus = BrowserStatus.Undefined
        private set

    /**
     * Returns the first match in the preference order below and stores it in browserStatus before
     * returning.
     */
    fun getBrowserStatus(context: Context): BrowserStatus {

        // Generate an Intent with the default browser
        val defaultBrowserIntent = Intent()
            .setAction(Intent.ACTION_VIEW)
            .addCategory(Intent.CATEGORY_BROWSABLE)
            .setData(Uri.fromParts("https", "", null))

        // Resolve the Intent and get the package name
        val defaultBrowserPackageName =
            context.packageManager.resolveActivityCompat(defaultBrowserIntent, PackageManager.MATCH_DEFAULT_ONLY)?.activityInfo?.packageName

        debugLog { "Found default handler: $defaultBrowserPackageName" }

        // Generate another intent for Chrome Custom Tabs
        val customTabsIntent = Intent("android.support.customtabs.action.CustomTabsService")

        // Query all services that can handle this intent
        val allServicesSupportingCustomTabs =
            context.packageManager.queryIntentServicesCompat(
                customTabsIntent,
                PackageManager.GET_RESOLVED_FILTER
            )

        // Map to our model
        val allCustomTabs = ArrayList<BrowserStatus.CustomTab>()
        // A package exposing several matching services yields several entries; later find and
        // firstOrNull calls keep the first in query order.
        allServicesSupportingCustomTabs.forEach {
            val pkgName = it.serviceInfo.packageName
            allCustomTabs.add(
                BrowserStatus.CustomTab(
                    customTabPackage = pkgName,
                    twaCapable = it.filter.hasCategory("androidx.browser.trusted.category.TrustedWebActivities"),
                    twaImmersive = it.filter.hasCategory("androidx.browser.trusted.category.ImmersiveMode")
                )
            )
        }

        debugLog { "Found Custom Tabs handler(s): $allCustomTabs" }

        val allTwaCapableCustomTabs = allCustomTabs.filter { it.twaCapable }

        debugLog { "Found TWA handler(s): $allTwaCapableCustomTabs" }

        // Built from all Custom Tabs, so the immersive category counts even without the TWA
        // category.
        val immersiveTwaCapable = allCustomTabs.filter { it.twaImmersive }

        debugLog { "Immersive TWAs: $immersiveTwaCapable" }

        /**
         * Order of preference:
         *   Chrome ("com.android.chrome"), then Chrome Beta ("com.chrome.beta")
         *   An immersive TWA provider that is also the (could be) default
         *   Any immersive TWA provider
         *   A TWA provider that is also the (could be) default
         *   Any TWA provider
         *   A Custom Tab provider that is the (could be) default
         *   Any Custom Tab provider
         *   Otherwise an error
         */

        // Try known TWA capable Custom Tabs first...
        val knownTwaCapableCustomTab =
            allCustomTabs
                .find { it.customTabPackage == "com.android.chrome" }
                ?: allCustomTabs.find { it.customTabPackage == "com.chrome.beta" }

        // Chrome or Chrome Beta wins even when it is neither the default handler nor TWA capable.
        if (knownTwaCapableCustomTab != null) {

            browserStatus = knownTwaCapableCustomTab

            return knownTwaCapableCustomTab
        }

        // Try for an immersive that's also the (could be) default...
        val twaImmersiveDefault = immersiveTwaCapable.find { it.customTabPackage == defaultBrowserPackageName }
        // The default is the package whose activity resolved for a plain https link.
        if (twaImmersiveDefault != null) {

            browserStatus = twaImmersiveDefault

            return twaImmersiveDefault
        }

        // Try for any immersive TWA...
        val twaImmersive = immersiveTwaCapable.firstOrNull()
        // An immersive provider beats a TWA default that lacks the immersive category.
        if (twaImmersive != null) {

            browserStatus = twaImmersive

            return twaImmersive
        }

        // Try the (could be) default first...
        val twaDefaultCustomTab = allTwaCapableCustomTabs.find { it.customTabPackage == defaultBrowserPackageName }
        if (twaDefaultCustomTab != null) {

            browserStatus = twaDefaultCustomTab

            return twaDefaultCustomTab
        }

        // Try for any TWA...
        val twaCapableCustomTab = allTwaCapableCustomTabs.firstOrNull()
        if (twaCapableCustomTab != null) {

            browserStatus = twaCapableCustomTab

            return twaCapableCustomTab
        }

        // Try the (could be) default... making do, can use the (could be) default but no twa supported
        val defaultCustomTab = allCustomTabs.find { it.customTabPackage == defaultBrowserPackageName }
        if (defaultCustomTab != null) {

            browserStatus = defaultCustomTab

            return defaultCustomTab
        }

        // Go with anything we can Custom Tab
        val knownCustomTab = allCustomTabs.firstOrNull()
        if (knownCustomTab != null) {

            browserStatus = knownCustomTab

            return knownCustomTab
        }

        // Better luck next time...
        browserStatus = BrowserStatus.Error

        // Reached only when no installed service handles the Custom Tabs action.
        return BrowserStatus.Error
    }
}
