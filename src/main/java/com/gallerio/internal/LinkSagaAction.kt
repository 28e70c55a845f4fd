/*
 * Defines a parcelable step of the link flow: action starts it through the abstract perform, and
 * onResult ends it through handleResult. By default, handleResult just passes control back to the
 * saga context. The companion opens a Custom Tab that is pinned to the detected Custom Tabs
 * package when one is known. The top-level callbackFor turns the returned uri into a parsed
 * callback.
 */
package com.gallerio.internal

import android.app.Activity
import android.net.Uri
import android.net.UrlQuerySanitizer
import android.os.Parcelable
import androidx.browser.customtabs.CustomTabsIntent

internal sealed class LinkSagaAction : Parcelable {

    fun action(
        activity: Activity,
        sagaContext: LinkSagaContext,
    ) {
        perform(activity, sagaContext)
    }

    abstract fun perform(
        activity: Activity,
        sagaContext: LinkSagaContext,
    )

    fun onResult(
        activity: Activity,
        sagaContext: LinkSagaContext,
    ) {
        handleResult(activity, sagaContext)
    }

    /**
     * Subclasses that override this must finish the step or end the flow themselves, or the step
     * stays open.
     */
    internal open fun handleResult(
        activity: Activity,
        sagaContext: LinkSagaContext,
    ) {
        sagaContext.finishAction(activity)
    }

    data class LinkCallback(
        val uri: Uri,
        val params: UrlQuerySanitizer,
    )

    companion object {
        internal fun Activity.openCustomTab(
            uri: Uri,
        ) {
            debugLog { "Opening Custom Tabs with uri: $uri" }
            // Only a CustomTab browser status pins a package; any other status leaves the choice
            // to the system.
            val customTabPackage = when (val webAvailability = WebAvailability.browserStatus) {
                is BrowserStatus.CustomTab -> webAvailability.customTabPackage
                else -> null
            }
            CustomTabsIntent.Builder()
                .setShowTitle(true)
                .build()
                .apply {
                    if (customTabPackage != null) {
                        intent.setPackage(customTabPackage)
                    }
                }
                .launchUrl(this, uri)

            // NOTE: Override the transition animation not to be animated
            overridePendingTransition(0, 0)
        }
    }
}

/**
 * The callback the browser returned with; parameters may arrive in the fragment, so they are
 * parsed as a query.
 */
internal fun callbackFor(uri: String?): LinkSagaAction.LinkCallback {
    // A missing callback uri throws IllegalArgumentException("Required value was null.").
    requireNotNull(uri)
    return LinkSagaAction.LinkCallback(Uri.parse(uri), UrlQuerySanitizer(uri.replace("#", "?")))
}
