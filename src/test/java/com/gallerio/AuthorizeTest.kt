package com.gallerio

import android.content.Intent
import android.net.Uri
import com.gallerio.internal.LinkSaga
import com.gallerio.internal.LinkSagaContext
import com.gallerio.internal.LinkWebActivity
import com.gallerio.internal.ObtainClientTokenAction
import com.gallerio.internal.ObtainMoneytreeTokenAction
import com.gallerio.stubs.AccountServerStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class AuthorizeTest : LinkTestBase() {

    @Test
    fun authorizeWithPkceOpensTheAuthorizePageFromLinkWebActivity() {
        start()
        link.authorize(host, LinkAuthOptions.builder().auth(LinkAuthFlow.Pkce()).buildAuthorize())

        val started = shadowOf(host).nextStartedActivity
        assertEquals(LinkWebActivity::class.java.name, started.component!!.className)
        val saga = started.getParcelableExtra<LinkSagaContext>("linkArgs:sagaContext")!!
        assertEquals(LinkSaga.AuthPkce, saga.saga)
        assertTrue(saga.actions[0] is ObtainClientTokenAction)
        assertTrue(saga.actions[1] is ObtainMoneytreeTokenAction)

        val activity = Robolectric.buildActivity(LinkWebActivity::class.java, started).setup().get()
        val tab = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, tab.action)
        val uri: Uri = tab.data!!
        assertEquals("/oauth/authorize", uri.path)
        assertEquals(CLIENT_ID, uri.getQueryParameter("client_id"))
        assertEquals(storage.stateNonce, uri.getQueryParameter("state"))
        assertTrue(uri.getQueryParameter("redirect_uri")!!.endsWith("core/oauth"))
        assertEquals("S256", uri.getQueryParameter("code_challenge_method"))
        assertEquals(AccountServerStandIn.s256(storage.pkce!!.tokenRequest("x").codeVerifier), uri.getQueryParameter("code_challenge"))
    }

    @Test
    fun authorizeWithPkceSignsInEndToEnd() {
        start()
        signIn()

        val authorized = waitFor { results.filterIsInstance<LinkResult.Authorized>().firstOrNull() }!!
        assertEquals(storage.clientToken!!.accessToken, authorized.token!!.accessToken)
        assertEquals(2, browser.opened.size)
        assertTrue(storage.hasMoneytreeToken())
        assertTrue(link.isLoggedIn())
    }
}
