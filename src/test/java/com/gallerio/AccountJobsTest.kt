/*
 * Drives the account jobs of MoneytreeLink against the test server and browser: token info, FCM
 * registration, magic links, isLoggedIn and logout. Callbacks and listeners write into one shared
 * list, and told() takes its first entry and clears it, so each job is asserted one answer at a
 * time. Tests switch configuration by calling start again, and flip server fields to force
 * failures.
 */
package com.gallerio

import android.net.Uri
import android.util.Base64
import com.gallerio.internal.model.TokenInfoResponse
import com.gallerio.listener.Action
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

class AccountJobsTest : LinkTestBase() {

    /** What a callback or listener was told: "success", a TokenInfoResponse or a LinkError. */
    private val told = CopyOnWriteArrayList<Any>()

    /**
     * Adds the response on success or the bare LinkError on failure, so assertions compare enum
     * values directly.
     */
    private val tokenInfo = object : OnTokenInfoCallback {
        override fun onSuccess(response: TokenInfoResponse) { told.add(response) }
        override fun onError(error: LinkError) { told.add(error) }
    }

    private val listener = object : Action.OnCompletionListener {
        override fun onSuccess() { told.add("success") }
        override fun onError(exception: MoneytreeLinkException) { told.add(exception.error) }
    }

    /**
     * Clearing after each read keeps an earlier answer from satisfying the next call.
     */
    private fun told() = waitFor { told.firstOrNull() }.also { told.clear() }

    @Test
    fun getTokenInfoAnswersForTheClientToken() {
        start()
        signedIn()
        link.getTokenInfo(tokenInfo)

        val info = told() as TokenInfoResponse
        assertEquals(CLIENT_ID, info.clientId)
    }

    @Test
    fun getTokenInfoRefreshesOnceOn401() {
        start()
        val stale = issued()
        // The copy keeps the issued refresh token but carries an access token the server refuses,
        // so the first call answers only after a refresh that rotates the stored refresh token.
        signedIn(client = stale.copy(accessToken = "revoked"))
        link.getTokenInfo(tokenInfo)
        assertTrue(told() is TokenInfoResponse)
        assertNotEquals(stale.refreshToken, storage.clientToken!!.refreshToken)

        // With expiresIn at 0, the call after the refresh is refused as well. That second refusal
        // is reported as UNAUTHORIZED rather than refreshed again.
        server.expiresIn = 0
        signedIn(client = issued().copy(accessToken = "revoked"))
        link.getTokenInfo(tokenInfo)
        assertEquals(LinkError.UNAUTHORIZED, told())
    }

    @Test
    fun getTokenInfoErrors() {
        start()
        link.getTokenInfo(tokenInfo)
        assertEquals(LinkError.UNAUTHORIZED, told())

        signedIn()
        server.unavailable = true
        link.getTokenInfo(tokenInfo)
        assertEquals(LinkError.FAILED_TO_GET_VALID_RESPONSE, told())

        start(redirectUri = "${SCHEME}codegrant")
        link.deleteCredentials()
        link.getTokenInfo(tokenInfo)
        assertEquals(LinkError.FUNCTION_IS_NOT_AVAILABLE, told())
    }

    @Test
    fun fcmTokensAreRegisteredAndReplaced() {
        start()
        signedIn()
        link.registerFcmToken("device-1", listener)
        assertEquals("success", told())
        assertEquals("device-1", storage.fcmToken)

        link.registerFcmToken("device-2", listener)
        assertEquals("success", told())
        // Polled, since the server may still hold device-1 when success is reported. Registering
        // device-2 must leave exactly one subscription.
        waitFor { server.subscriptions.takeIf { it == setOf("device-2") } }
        assertEquals(setOf("device-2"), server.subscriptions)

        link.unregisterFcmToken("device-2", listener)
        assertEquals("success", told())
        assertTrue(server.subscriptions.isEmpty())
    }

    @Test
    fun fcmTokenErrors() {
        start()
        link.registerFcmToken("device-1", listener)
        assertEquals(LinkError.UNAUTHORIZED, told())

        signedIn()
        server.unavailable = true
        link.registerFcmToken("device-1", listener)
        // Registration maps an unavailable server to SERVER_ERROR, while getTokenInfo maps the
        // same case to FAILED_TO_GET_VALID_RESPONSE.
        assertEquals(LinkError.SERVER_ERROR, told())
        // A failed registration leaves no FCM token stored.
        assertEquals(null, storage.fcmToken)

        start(redirectUri = "${SCHEME}codegrant")
        link.deleteCredentials()
        link.unregisterFcmToken("device-1", listener)
        assertEquals(LinkError.FUNCTION_IS_NOT_AVAILABLE, told())
    }

    @Test
    fun magicLinkRequestCarriesTheStoredState() {
        start()
        link.requestAccountSettingsMagicLink("user@example.com", "settings", listener)
        assertEquals("success", told())

        val sent = server.magicLinkRequests.single()
        // Sent values are JSON elements whose toString keeps the quotes, so a quoted "settings" is
        // trimmed before comparing.
        assertEquals(CLIENT_ID, sent["client_id"].toString().trim('"'))
        assertEquals("settings", sent["magic_link_to"].toString().trim('"'))
        // The state sent must equal the locally stored nonce, which consumeMagicLink later checks
        // links against.
        assertEquals(storage.stateNonce, sent["state"].toString().trim('"'))
        assertTrue(sent["configs"].toString().contains("sdk_platform=android"))

        // The server refuses the address, and any non-2xx answer becomes
        // FAILED_TO_GET_VALID_RESPONSE.
        link.requestAccountSettingsMagicLink("not-an-address", "settings", listener)
        assertEquals(LinkError.FAILED_TO_GET_VALID_RESPONSE, told())
    }

    /**
     * Builds a magic link whose url parameter is the page URL in URL-safe Base64 without line
     * breaks.
     */
    private fun link(page: String) =
        Uri.parse("https://myaccount-staging.gallerio.com/magic_links/open?url=" + Base64.encodeToString(page.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP))

    @Test
    fun invalidMagicLinksAreRefused() {
        start()
        link.requestAccountSettingsMagicLink("user@example.com", "settings", listener)
        told()
        val state = storage.stateNonce
        // Encoded so the nested query survives inside the page URL:
        // "sdk_platform=android&sdk_version=1" becomes "sdk_platform%3Dandroid%26sdk_version%3D1".
        val configs = Uri.encode("sdk_platform=android&sdk_version=1")
        // Each case breaks one requirement: https scheme, a url parameter, a url value that is an
        // encoded page, the account host, the stored state, and configs carrying more than
        // sdk_platform.
        val refused = listOf(
            Uri.parse("http://myaccount-staging.gallerio.com/magic_links/open?url=x"),
            Uri.parse("https://myaccount-staging.gallerio.com/magic_links/open"),
            Uri.parse("https://myaccount-staging.gallerio.com/magic_links/open?url=x"),
            link("https://elsewhere.example.com/settings?state=$state&configs=$configs"),
            link("https://myaccount-staging.gallerio.com/settings?state=other&configs=$configs"),
            link("https://myaccount-staging.gallerio.com/settings?state=$state&configs=sdk_platform%3Dandroid"),
        )
        for (uri in refused) {
            link.consumeMagicLink(host, uri, listener)
            // If a case starts an activity, the browser runs it and its link is cleared so the
            // next case starts clean.
            if (shadowOf(host).peekNextStartedActivity() != null) browser.run(host).link = null
            assertEquals(uri.toString(), LinkError.INVALID_DEEP_LINK_URL, told())
        }
    }

    @Test
    fun magicLinkAfterTheVaultGetsTheSdkTokenThenOpensTheVault() {
        start()
        link.openVault(host, LinkRequestContext.builder().build())
        browser.run(host) { null }
        browser.link = null
        link.requestAccountSettingsMagicLink("user@example.com", "settings", listener)
        told()

        browser.opened.clear()
        link.consumeMagicLink(host, Uri.parse(server.sentMagicLinks.single()), listener)
        // Vault pages answer with the close action, and every other page is fetched from the
        // server unchanged.
        browser.run(host) { if (it.host!!.startsWith("vault")) "${SCHEME}runAction?action=close" else browser.fetch(it) }

        // Hosts are compared by prefix, so "myaccount-staging.gallerio.com" becomes "myaccount"
        // through substringBefore('-'). The settings page opens first.
        assertEquals(listOf("myaccount", "myaccount", "vault"), browser.opened.map { it.host!!.substringBefore('-') })
        assertEquals("/settings", browser.opened[0].path)
        assertEquals("success", told())
        assertTrue(storage.hasMoneytreeToken())
    }

    @Test
    fun magicLinkWhenSignedInExchangesTheBrowsersCodeThenGetsTheSdkToken() {
        start()
        signIn()
        browser.link = null
        val before = listOf(storage.clientToken!!.accessToken, storage.moneytreeToken!!.accessToken)
        link.requestAccountSettingsMagicLink("user@example.com", "settings", listener)
        told()

        browser.opened.clear()
        link.consumeMagicLink(host, Uri.parse(server.sentMagicLinks.single()), listener)
        browser.run(host)

        assertEquals(listOf("/settings", "/oauth/authorize"), browser.opened.map { it.path })
        assertEquals("success", told())
        val after = listOf(storage.clientToken!!.accessToken, storage.moneytreeToken!!.accessToken)
        // Both new tokens must differ from the old ones and be known to the server.
        assertTrue(after.none { it in before } && after.all { server.accessTokens.containsKey(it) })
    }

    @Test
    fun isLoggedInNeedsBothTokensUnlessARedirectUriIsSet() {
        start()
        signedIn(client = null)
        assertFalse(link.isLoggedIn())
        signedIn()
        assertTrue(link.isLoggedIn())
        link.deleteCredentials()
        assertFalse(link.isLoggedIn())

        start(redirectUri = "${SCHEME}codegrant")
        signedIn(client = null)
        assertTrue(link.isLoggedIn())
    }

    @Test
    fun logoutClearsTokensAndSignsOutOfTheWeb() {
        // Logout opens only the sign-out page, reports LoggedOut, and leaves neither token stored.
        start()
        signedIn()
        link.logout(host)
        browser.run(host)

        assertEquals("/guests/sign_out", browser.opened.single().path)
        assertTrue(LinkEvent.LoggedOut in events())
        assertFalse(storage.hasMoneytreeToken() || storage.hasClientAccessToken())
    }

    @Test
    fun logoutWithoutABrowserStillClearsTokens() {
        // Without a browser the web sign-out fails with BROWSER_NOT_SUPPORTED, yet the tokens are
        // still cleared.
        start(withBrowser = false)
        signedIn()
        link.logout(host)

        assertEquals(listOf(LinkError.BROWSER_NOT_SUPPORTED), errors())
        assertFalse(storage.hasMoneytreeToken() || storage.hasClientAccessToken())
    }
}
