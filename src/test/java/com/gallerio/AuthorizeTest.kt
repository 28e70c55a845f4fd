/*
 * Exercises the sign-in flows of MoneytreeLink: PKCE authorize, code grant, onboarding, token
 * upgrade, getClientAccessToken and stayLoggedIn, plus how browser failures and bad callbacks end
 * a flow. Each test restarts the SDK with start and seeds tokens with signedIn and issued. It then
 * either inspects the activities the host starts or lets the browser follow the pages, answering
 * some of them with a lambda. Outcomes are read from the shared results through authorized, errors
 * and events.
 */
package com.gallerio

import android.content.Intent
import android.net.Uri
import com.gallerio.internal.LinkSaga
import com.gallerio.internal.LinkSagaContext
import com.gallerio.internal.LinkWebActivity
import com.gallerio.internal.ObtainClientTokenAction
import com.gallerio.internal.ObtainMoneytreeTokenAction
import com.gallerio.listener.LifecycleListenerPlugin
import com.gallerio.module.MoneytreeLinkModule
import com.gallerio.stubs.AccountServerStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class AuthorizeTest : LinkTestBase() {

    /**
     * Waits for the first Authorized result, and the !! fails the test when none arrives.
     */
    private fun authorized() = waitFor { results.filterIsInstance<LinkResult.Authorized>().firstOrNull() }!!

    private fun pkceOptions(forceLogout: Boolean = false) =
        LinkAuthOptions.builder().auth(LinkAuthFlow.Pkce()).forceLogout(forceLogout).buildAuthorize()

    @Test
    fun authorizeWithPkceOpensTheAuthorizePageFromLinkWebActivity() {
        start()
        link.authorize(host, pkceOptions())

        val started = shadowOf(host).nextStartedActivity
        assertEquals(LinkWebActivity::class.java.name, started.component!!.className)
        // The saga travels in the intent extra, and its actions are ordered
        // ObtainClientTokenAction first, then ObtainMoneytreeTokenAction.
        val saga = started.getParcelableExtra<LinkSagaContext>("linkArgs:sagaContext")!!
        assertEquals(LinkSaga.AuthPkce, saga.saga)
        assertTrue(saga.actions[0] is ObtainClientTokenAction)
        assertTrue(saga.actions[1] is ObtainMoneytreeTokenAction)

        // Setting up LinkWebActivity with that intent is what opens the authorize page.
        val activity = Robolectric.buildActivity(LinkWebActivity::class.java, started).setup().get()
        val tab = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, tab.action)
        val uri: Uri = tab.data!!
        assertEquals("/oauth/authorize", uri.path)
        assertEquals(CLIENT_ID, uri.getQueryParameter("client_id"))
        assertEquals(storage.stateNonce, uri.getQueryParameter("state"))
        assertTrue(uri.getQueryParameter("redirect_uri")!!.endsWith("core/oauth"))
        assertEquals("S256", uri.getQueryParameter("code_challenge_method"))
        // tokenRequest is called only to read the stored verifier, so the "x" code has no bearing.
        // The challenge must be the S256 of that verifier.
        assertEquals(AccountServerStandIn.s256(storage.pkce!!.tokenRequest("x").codeVerifier), uri.getQueryParameter("code_challenge"))
    }

    @Test
    fun authorizeWithPkceSignsInEndToEnd() {
        start()
        signIn()

        assertEquals(storage.clientToken!!.accessToken, authorized().token!!.accessToken)
        // Two pages open, matching the two actions of the saga.
        assertEquals(2, browser.opened.size)
        assertTrue(storage.hasMoneytreeToken())
        assertTrue(link.isLoggedIn())
    }

    @Test
    fun authorizeWhenSignedInAnswersAtOnce() {
        start()
        signedIn()
        link.authorize(host, pkceOptions())

        assertEquals(storage.clientToken!!.accessToken, authorized().token!!.accessToken)
        // With both tokens stored, authorize answers at once without starting any activity.
        assertNull(shadowOf(host).nextStartedActivity)
    }

    @Test
    fun authorizeStartsOverWithoutAClientTokenOrWhenForcedOut() {
        start()
        signedIn(client = null)
        link.authorize(host, pkceOptions())
        // A missing client token drops the SDK token too before the web flow restarts, and
        // forceLogout drops both tokens.
        assertFalse(storage.hasMoneytreeToken())
        assertEquals(LinkWebActivity::class.java.name, shadowOf(host).nextStartedActivity.component!!.className)

        signedIn()
        link.authorize(host, pkceOptions(forceLogout = true))
        assertFalse(storage.hasMoneytreeToken() || storage.hasClientAccessToken())
        assertEquals(LinkWebActivity::class.java.name, shadowOf(host).nextStartedActivity.component!!.className)
    }

    @Test
    @Suppress("DEPRECATION")
    fun authorizeWithCodeGrantOpensTheClientPageWithoutPkce() {
        start(redirectUri = "${SCHEME}codegrant")
        link.authorize(host, LinkAuthOptions.builder().auth(LinkAuthFlow.CodeGrant("host-state")).buildAuthorize())
        browser.run(host)

        val page = browser.opened[0]
        assertEquals(CLIENT_ID, page.getQueryParameter("client_id"))
        assertEquals("host-state", page.getQueryParameter("state"))
        assertEquals("${SCHEME}codegrant", page.getQueryParameter("redirect_uri"))
        // Code grant carries the caller's state and the configured redirect but no PKCE challenge.
        // Authorized holds no token because the code goes to the host's redirect.
        assertNull(page.getQueryParameter("code_challenge"))
        assertNull(authorized().token)
        assertTrue(storage.hasMoneytreeToken())
    }

    @Test
    fun onboardingSignsInWithTheEmail() {
        start()
        link.onboarding(host, LinkAuthOptions.builder().auth(LinkAuthFlow.Pkce()).buildOnboarding("user@example.com"))
        browser.run(host)

        val page = browser.opened[0]
        assertEquals("/onboard", page.path)
        // The email is carried inside configs, where '@' appears as %40.
        assertTrue(page.getQueryParameter("configs")!!.contains("email=user%40example.com"))
        assertTrue(page.getQueryParameter("state")!!.isNotEmpty())
        assertEquals("jp", page.getQueryParameter("country"))
        assertEquals("S256", page.getQueryParameter("code_challenge_method"))
        assertEquals(storage.clientToken!!.accessToken, authorized().token!!.accessToken)
        assertTrue(storage.hasMoneytreeToken())
    }

    @Test
    fun upgradeTokenFlowStoresTheUpgradedClientToken() {
        start()
        val sdk = issued(SDK_CLIENT_ID)
        signedIn(client = null, sdk = sdk)
        link.startUpgradeTokenFlow(host)
        browser.run(host)

        assertEquals("/oauth/upgrade/authorize", browser.opened[0].path)
        // The SDK access token is sent with an MTTOKEN prefix, so access token abc gives mt_token
        // MTTOKENabc.
        assertEquals("MTTOKEN${sdk.accessToken}", browser.opened[0].getQueryParameter("mt_token"))
        assertEquals(storage.clientToken!!.accessToken, authorized().token!!.accessToken)
    }

    @Test
    fun upgradeTokenFlowNeedsAnSdkToken() {
        start()
        link.startUpgradeTokenFlow(host)

        // Without an SDK token the upgrade fails before any page opens.
        assertEquals(listOf(LinkError.FAILED_TO_GET_VALID_RESPONSE), errors())
        assertNull(shadowOf(host).nextStartedActivity)
    }

    @Test
    fun getClientAccessTokenGivesAViableOrRefreshedToken() {
        // No token gives UNAUTHORIZED, and a viable token is handed back unchanged. An expired one
        // is refreshed, and the new token is both stored and reported.
        start()
        link.getClientAccessToken(host)
        assertEquals(listOf(LinkError.UNAUTHORIZED), errors())

        val viable = issued()
        signedIn(client = viable)
        link.getClientAccessToken(host)
        assertEquals(viable.accessToken, authorized().token!!.accessToken)

        results.clear()
        val expired = issued(createdAt = EXPIRED)
        signedIn(client = expired)
        link.getClientAccessToken(host)
        val refreshed = authorized().token!!.accessToken
        assertNotEquals(expired.accessToken, refreshed)
        assertEquals(refreshed, storage.clientToken!!.accessToken)
    }

    @Test
    fun stayLoggedInRefreshesTheSdkTokenForTheSessionPlugins() {
        start(modules = listOf(RecordingModule()))
        val expired = issued(SDK_CLIENT_ID, createdAt = EXPIRED)
        signedIn(sdk = expired)
        link.authorize(host, pkceOptions())

        authorized()
        val refreshed = storage.moneytreeToken!!.accessToken
        assertNotEquals(expired.accessToken, refreshed)
        // The module's plugin must have received the refreshed SDK token exactly once.
        assertEquals(listOf(refreshed), RecordingModule.supplied)

        // With stayLoggedIn off, the expired SDK token is not refreshed: the client token is
        // cleared and the web flow starts.
        link.stayLoggedIn(false)
        signedIn(sdk = issued(SDK_CLIENT_ID, createdAt = EXPIRED))
        link.authorize(host, pkceOptions())
        assertFalse(storage.hasClientAccessToken())
        assertEquals(LinkWebActivity::class.java.name, shadowOf(host).nextStartedActivity.component!!.className)
    }

    /**
     * A module factory whose plugin records each supplied token and ignores logout detection.
     */
    class RecordingModule : MoneytreeLinkModule.Factory {
        override fun create(context: android.content.Context, config: MoneytreeLinkConfiguration) = object : MoneytreeLinkModule {
            override val plugin = object : LifecycleListenerPlugin {
                override fun supply(token: String, resourceServer: String) {
                    supplied.add(token)
                }

                override fun detectLogout() {}
            }
        }

        companion object {
            /**
             * Kept on the companion, so it is shared by every instance and not cleared between
             * tests. The assertion above expects it to hold only this test's token.
             */
            val supplied = mutableListOf<String>()
        }
    }

    @Test
    fun authorizeWithoutACustomTabsBrowserFails() {
        start(withBrowser = false)
        link.authorize(host, pkceOptions())

        // With no custom tabs browser, BROWSER_NOT_SUPPORTED is the only error reported.
        assertEquals(listOf(LinkError.BROWSER_NOT_SUPPORTED), errors())
    }

    @Test
    fun callbackErrorsEndTheSaga() {
        start()
        link.authorize(host, pkceOptions())
        // access_denied maps to CLIENT_SCOPES_DENIED, while another error value such as
        // server_error maps to UNAUTHORIZED.
        browser.run(host) { "${SCHEME}core/oauth?error=access_denied" }
        assertEquals(listOf(LinkError.CLIENT_SCOPES_DENIED), errors())

        // Results and the browser link are reset so the second authorize starts clean.
        results.clear()
        browser.link = null
        link.authorize(host, pkceOptions())
        browser.run(host) { "${SCHEME}core/oauth?error=server_error" }
        assertEquals(listOf(LinkError.UNAUTHORIZED), errors())
    }

    @Test
    fun callbacksThatCannotBeExchangedFailAndClearTokens() {
        start()
        // Each row edits the real callback URL. A changed state gives SERVER_ERROR, and a changed
        // code gives UNAUTHORIZED. Turning every '?' into '#' moves the parameters into the
        // fragment, which also gives SERVER_ERROR.
        for ((found, replacement, error) in listOf(
            Triple("state=[^&]*", "state=other", LinkError.SERVER_ERROR),
            Triple("code=[^&]*", "code=other", LinkError.UNAUTHORIZED),
            Triple("\\?", "#", LinkError.SERVER_ERROR),
        )) {
            results.clear()
            browser.link = null
            signedIn(sdk = null)
            link.authorize(host, pkceOptions())
            browser.run(host) { browser.fetch(it)!!.replace(Regex(found), replacement) }

            assertEquals(listOf(error), errors())
            // No failed exchange leaves a client token behind.
            assertFalse(storage.hasClientAccessToken())
        }
    }

    @Test
    fun returningWithoutACallbackCancels() {
        start()
        link.authorize(host, pkceOptions())
        browser.run(host) { null }

        // Coming back without a callback reports these three events in this order.
        assertEquals(listOf(LinkEvent.LinkWebSessionStarted, LinkEvent.RequestCancelled, LinkEvent.LinkWebSessionFinished), events())
    }
}
