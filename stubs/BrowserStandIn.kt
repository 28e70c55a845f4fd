/*
 * STAND-IN for the browser, which cannot be had here: a Custom Tabs provider registered with
 * Robolectric's package manager. It takes each page the SDK opened, asks the stand-in account
 * server for it, and hands the app-scheme redirect it answers to SchemeHandlerActivity, as a
 * browser returning to the app would.
 */
package com.gallerio.stubs

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Looper
import com.gallerio.auth.SchemeHandlerActivity
import okhttp3.OkHttpClient
import okhttp3.Request
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

class BrowserStandIn(host: Activity, twaCapable: Boolean = false) {

    /** Every page the SDK opened, in order. */
    val opened = mutableListOf<Uri>()

    /** The SDK's LinkWebActivity, once started. */
    var link: ActivityController<out Activity>? = null

    /**
     * Redirects are not followed, so fetch takes only the first hop, unlike a real browser, which
     * follows HTTP redirects on to the app scheme.
     */
    private val client = OkHttpClient.Builder().followRedirects(false).build()

    init {
        val packageManager = shadowOf(host.packageManager)
        val service = ComponentName(PACKAGE, "$PACKAGE.CustomTabsService")
        packageManager.addServiceIfNotPresent(service)
        packageManager.addIntentFilterForService(service, IntentFilter("android.support.customtabs.action.CustomTabsService").apply {
            if (twaCapable) addCategory("androidx.browser.trusted.category.TrustedWebActivities")
        })
    }

    /** The redirect the page answers with, or null when it shows a page of its own. */
    fun fetch(uri: Uri): String? = client.newCall(Request.Builder().url(uri.toString()).build()).execute()
        .use { if (it.isRedirect) it.header("Location") else null }

    /**
     * Runs what [from] started (or the [link] already running): LinkWebActivity, then every page
     * it opens, until the saga ends or waits for nothing more. [answer] may replace the page's own redirect.
     */
    fun run(from: Activity, answer: (Uri) -> String? = ::fetch): BrowserStandIn {
        val controller = link ?: (waitFor { shadowOf(from).nextStartedActivity } ?: return this).let { intent ->
            Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent)
                .also { link = it }.setup()
        }
        while (true) {
            val view = waitFor { shadowOf(controller.get()).nextStartedActivity ?: Intent().takeIf { controller.get().isFinishing } }
            if (view?.action != Intent.ACTION_VIEW) return this
            opened.add(view.data!!)
            controller.pause().stop()
            val callback = answer(view.data!!)
            if (callback != null) {
                val scheme = Robolectric.buildActivity(SchemeHandlerActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(callback))).create()
                controller.newIntent(shadowOf(scheme.get()).nextStartedActivity)
            }
            controller.restart().resume()
        }
    }

    companion object {
        const val PACKAGE = "com.gallerio.stubs.browser"

        /** Lets the main looper and the network run until [probe] gives a value, for 10 s at most. */
        fun <T> waitFor(probe: () -> T?): T? {
            repeat(500) {
                shadowOf(Looper.getMainLooper()).idle()
                probe()?.let { return it }
                Thread.sleep(20)
            }
            return null
        }
    }
}
