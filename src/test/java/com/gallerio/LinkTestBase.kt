/*
 * Sets up the SDK in a Robolectric app as a host app would, for tests to extend. start fixes the
 * package signature and device id, puts a new AccountServerStandIn behind the shared server,
 * initializes the SDK, builds an activity and collects every LinkResult its listener gets in
 * results, which events, errors and waitFor read. start must run first, since server, link, host
 * and browser are lateinit.
 */
package com.gallerio

import android.content.pm.Signature
import android.provider.Settings
import androidx.appcompat.app.AppCompatActivity
import org.robolectric.RuntimeEnvironment
import com.gallerio.auth.model.OAuthCredential
import com.gallerio.internal.InternalHandler
import com.gallerio.internal.TokenStorage
import com.gallerio.stubs.AccountServerStandIn
import com.gallerio.stubs.BrowserStandIn
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A host app as the SDK sees it: an activity, MoneytreeLink.init, a result listener, and the
 * stand-in server and browser.
 */
@RunWith(RobolectricTestRunner::class)
abstract class LinkTestBase {
    val results = CopyOnWriteArrayList<LinkResult>()
    lateinit var server: AccountServerStandIn
    lateinit var host: AppCompatActivity
    lateinit var link: MoneytreeLink
    lateinit var browser: BrowserStandIn

    fun start(redirectUri: String? = null, withBrowser: Boolean = true, modules: List<com.gallerio.module.MoneytreeLinkModule.Factory> = emptyList()) {
        val context = RuntimeEnvironment.getApplication()
        // A fixed signature and ANDROID_ID, set before the SDK is initialized, keep anything
        // derived from them equal between runs; StorageTest encrypts with this same id.
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).signatures = arrayOf(Signature("0a0b0c"))
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
        // serve swaps the dispatcher of the one shared server, so each start begins with empty
        // codes, tokens and subscriptions.
        server = AccountServerStandIn.serve(AccountServerStandIn(CLIENT_ID, SCHEME, redirectUri))
        // The same redirectUri goes to the server and to the configuration, so the server accepts
        // it as a registered redirect.
        link = MoneytreeLink.init(context, MoneytreeLinkConfiguration(CLIENT_ID, "guest_read", SCHEME, LinkEnvironment.Staging, redirectUri, modules))
        host = Robolectric.buildActivity(AppCompatActivity::class.java).also { it.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat) }.setup().get()
        link.addOnLinkResult(host) { results.add(it) }
        // When withBrowser is false, browser stays uninitialized and signIn would throw on it.
        if (withBrowser) browser = BrowserStandIn(host)
    }

    @After
    fun tearDown() {
        InternalHandler.listeners.clear()
    }

    /** Signs in through the stand-ins as a host app would. */
    fun signIn() {
        link.authorize(host, LinkAuthOptions.builder().auth(LinkAuthFlow.Pkce()).buildAuthorize())
        browser.run(host)
    }

    fun events() = results.filterIsInstance<LinkResult.Event>().map { it.event }

    fun errors() = results.filterIsInstance<LinkResult.Error>().map { it.moneytreeLinkException.error }

    fun <T> waitFor(probe: () -> T?) = BrowserStandIn.waitFor(probe)

    internal val storage get() = TokenStorage.shared

    /** A token the stand-in server issued, as the SDK stores it. */
    internal fun issued(clientId: String = CLIENT_ID, createdAt: Long = System.currentTimeMillis() / 1000) =
        server.issue(clientId, createdAt).let { OAuthCredential(it.accessToken, it.refreshToken, it.createdAt, it.expiresIn, "https://jp-api.gallerio.com") }

    /**
     * Puts a host-client token in the guest slot and an SDK-client token in the SDK slot; null for
     * either leaves that slot empty.
     */
    internal fun signedIn(client: OAuthCredential? = issued(), sdk: OAuthCredential? = issued(SDK_CLIENT_ID)) {
        client?.let { storage.setGuestToken(it) }
        sdk?.let { storage.setMoneytreeToken(it) }
    }

    companion object {
        const val CLIENT_ID = "host-client-id"
        const val SCHEME = "gallerioapp://"
        const val SDK_CLIENT_ID = "YOUR_STAGING_CLIENT_ID"
        const val EXPIRED = 1_000_000L
    }
}
