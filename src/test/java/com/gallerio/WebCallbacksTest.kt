/*
 * Drives the web flows the SDK opens and the app-scheme callbacks that return from them: the
 * settings and vault pages, each action SchemeHandlerActivity forwards to LinkWebActivity, and an
 * authorization that outlives activity recreation. Tests start the SDK, may seed tokens with
 * signedIn, trigger a flow or a callback, then check the pages in browser.opened, the events and
 * errors collected by LinkTestBase, and TokenStorage.
 */
package com.gallerio

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcel
import android.util.Base64
import com.gallerio.auth.SchemeHandlerActivity
import com.gallerio.internal.LinkWebActivity
import com.gallerio.stubs.BrowserStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class WebCallbacksTest : LinkTestBase() {

    /** The app-scheme callback as the browser hands it to the app, with no saga running. */
    private fun callback(uri: String): LinkWebActivity {
        // After only create, SchemeHandlerActivity has already started LinkWebActivity; that
        // started intent is used to build and set up the LinkWebActivity returned.
        val scheme = Robolectric.buildActivity(SchemeHandlerActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(uri))).create()
        return Robolectric.buildActivity(LinkWebActivity::class.java, shadowOf(scheme.get()).nextStartedActivity).setup().get()
    }

    /**
     * The data URI of the next activity the callback's LinkWebActivity started, or null when it
     * started none.
     */
    private fun opened(activity: LinkWebActivity): Uri? = shadowOf(activity).nextStartedActivity?.data

    @Test
    fun openSettingsOpensTheSettingsPageUntilClosed() {
        start()
        link.openSettings(host, "user@example.com")
        browser.run(host) { "${SCHEME}runAction?action=close" }

        val page = browser.opened.single()
        assertEquals("/settings", page.path)
        assertEquals(CLIENT_ID, page.getQueryParameter("client_id"))
        assertEquals(storage.stateNonce, page.getQueryParameter("state"))
        assertTrue(page.getQueryParameter("configs")!!.contains("email=user%40example.com"))
        assertEquals(LinkEvent.LinkWebSessionFinished, events().last())
        assertTrue(browser.link!!.get().isFinishing)
    }

    private val services = LinkRequestContext.builder()
        .vaultOpenServicesOptions(VaultOpenServicesOptions.Builder().type("bank").group("personal").search("abc").build())
        .build()

    @Test
    fun openVaultOpensTheServicesPageWithTheSdkToken() {
        start()
        signedIn()
        link.openVault(host, services)
        browser.run(host)

        val page = browser.opened.single()
        assertEquals("vault-staging.gallerio.com", page.host)
        assertEquals("/services", page.path)
        assertEquals(storage.moneytreeToken!!.accessToken, page.getQueryParameter("access_token"))
        assertEquals(listOf("bank", "personal", "abc"), listOf("type", "group", "search").map { page.getQueryParameter(it) })
        assertEquals(listOf(LinkEvent.LinkWebSessionStarted, LinkEvent.VaultOpened, LinkEvent.VaultClosed), events().take(3))
    }

    @Test
    fun openVaultGetsTheSdkTokenFirst() {
        start()
        // No token is stored here, so the first page opened is the authorize page and the second
        // carries the SDK token gained through it.
        link.openVault(host, services)
        browser.run(host)

        assertEquals("/oauth/authorize", browser.opened[0].path)
        assertEquals(storage.moneytreeToken!!.accessToken, browser.opened[1].getQueryParameter("access_token"))
        assertTrue(LinkEvent.VaultOpened in events())
    }

    @Test
    fun linkRequestContextBuildsThePath() {
        // A pathSuffix is joined after a slash, connect plus bank giving connect/bank; without a
        // suffix, or once vault services options are set, the path is services whatever path was
        // given.
        assertEquals("connect/bank", LinkRequestContext.builder().path("connect").pathSuffix("bank").build().path)
        assertEquals("services", LinkRequestContext.builder().path("connect").build().path)
        assertEquals("services", LinkRequestContext.builder().path("connect").pathSuffix("bank").vaultOpenServicesOptions(VaultOpenServicesOptions.Builder().build()).build().path)
    }

    @Test
    fun theAppSchemeResolvesToSchemeHandlerActivityWhichForwardsOnce() {
        start()
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("${SCHEME}runAction?action=close")).addCategory(Intent.CATEGORY_BROWSABLE)
        assertEquals(SchemeHandlerActivity::class.java.name, host.packageManager.resolveActivity(intent, 0)!!.activityInfo.name)

        val first = Robolectric.buildActivity(SchemeHandlerActivity::class.java, intent).create()
        assertEquals(LinkWebActivity::class.java.name, shadowOf(first.get()).nextStartedActivity.component!!.className)
        // Recreated from saved state, SchemeHandlerActivity starts nothing, so one callback is not
        // forwarded twice.
        val saved = Bundle().also { first.saveInstanceState(it) }
        val recreated = Robolectric.buildActivity(SchemeHandlerActivity::class.java, intent).create(saved)
        assertNull(shadowOf(recreated.get()).nextStartedActivity)
    }

    @Test
    fun openVaultAndOpenMySettingsCallbacksOpenTheirPages() {
        start()
        signedIn()
        // The path is encoded whole so its own query survives inside the callback; the page keeps
        // that path and every parameter, from included.
        val vault = opened(callback("${SCHEME}runAction?action=openVault&path=" + Uri.encode("services/connect?type=bank&group=personal&search=abc&from=mail")))!!
        assertEquals("/services/connect", vault.path)
        assertEquals(listOf("bank", "personal", "abc", "mail"), listOf("type", "group", "search", "from").map { vault.getQueryParameter(it) })

        assertEquals("/settings", opened(callback("${SCHEME}runAction?action=openMySettings"))!!.path)
        assertEquals("vault-staging.gallerio.com", opened(callback("${SCHEME}runAction?action=openVault"))!!.host)
    }

    @Test
    fun logoutCallbacksUnregisterTheDeviceAndClearTokens() {
        start()
        signedIn()
        link.registerFcmToken("device-1", null)
        waitFor { storage.fcmToken }
        host.getSharedPreferences("MTLinkSDK", Context.MODE_PRIVATE).edit().putBoolean("LinkKitRunning", true).commit()
        callback("${SCHEME}runAction?action=logout")
        assertEquals(LinkEvent.WebAppLogout, events().last())
        assertFalse(storage.hasMoneytreeToken() || storage.hasClientAccessToken())
        // takeIf maps a non-empty set to null and an empty one to true, so this holds only once
        // the server has dropped device-1.
        assertTrue(waitFor { server.subscriptions.isEmpty().takeIf { it } } == true)

        callback("${SCHEME}runAction?action=close")
        assertEquals(LinkEvent.LinkWebSessionFinished, events().last())
        callback("${SCHEME}runAction?action=delete_account")
        assertEquals(LinkEvent.LoggedOut, events().last())
        callback("${SCHEME}runAction?action=revoke_app")
        assertEquals(LinkEvent.LoggedOut, events().last())
    }

    @Test
    fun eventCallbacks() {
        start()
        callback("${SCHEME}runAction?action=notify_external_oauth_completed")
        assertEquals(LinkEvent.ExternalOAuthAdded, events().last())
        callback("${SCHEME}runAction?action=error")
        assertEquals(listOf(LinkError.SERVER_ERROR), errors())
    }

    @Test
    fun externalCallbackOpensOnlyHttpLinks() {
        start()
        // goto carries the target as URL-safe Base64 without wrapping; an https target is opened
        // unchanged and VaultClosed follows.
        val goto = Base64.encodeToString("https://bank.example.com/login".toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP)
        assertEquals("https://bank.example.com/login", opened(callback("${SCHEME}runAction?action=external&goto=$goto")).toString())
        assertEquals(LinkEvent.VaultClosed, events().last())

        val ftp = Base64.encodeToString("ftp://bank.example.com".toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP)
        // An ftp target, a missing goto and the value x each add one UNKNOWN_ERROR, and errors
        // then holds exactly these three.
        callback("${SCHEME}runAction?action=external&goto=$ftp")
        callback("${SCHEME}runAction?action=external")
        callback("${SCHEME}runAction?action=external&goto=x")
        assertEquals(listOf(LinkError.UNKNOWN_ERROR, LinkError.UNKNOWN_ERROR, LinkError.UNKNOWN_ERROR), errors())
    }

    @Test
    fun theSagaSurvivesRecreation() {
        start()
        link.authorize(host, LinkAuthOptions.builder().auth(LinkAuthFlow.Pkce()).buildAuthorize())
        // The activity the SDK started from host is built by hand, so the same LinkWebActivity can
        // be stopped, saved and recreated below.
        val intent = shadowOf(host).nextStartedActivity
        val first = Robolectric.buildActivity(LinkWebActivity::class.java, intent).setup()
        val page = shadowOf(first.get()).nextStartedActivity.data!!
        // Paused and stopped as while the browser is in front, then given the answer for page,
        // taken from browser.fetch, through newIntent before its state is saved.
        first.pause().stop()
        first.newIntent(Intent(first.get(), LinkWebActivity::class.java).setData(Uri.parse(browser.fetch(page))))
        val saved = Bundle().also { first.saveInstanceState(it) }

        // The saved Bundle goes through a Parcel and back, as across process death, so state that
        // cannot be parcelled fails here; the class loader lets the SDK's own parcelables be read
        // back.
        val parcel = Parcel.obtain()
        saved.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        val restored = Bundle.CREATOR.createFromParcel(parcel).apply { classLoader = LinkWebActivity::class.java.classLoader }
        browser.link = Robolectric.buildActivity(LinkWebActivity::class.java, intent).setup(restored)
        browser.run(host)

        // Only one authorize page was opened, so the restored activity completed the first
        // authorization instead of starting another, and the token reached both the result and the
        // login state.
        assertEquals("/oauth/authorize", browser.opened.single().path)
        assertTrue(waitFor { results.filterIsInstance<LinkResult.Authorized>().firstOrNull() }!!.token != null)
        assertTrue(link.isLoggedIn())
    }

    @Test
    fun getTwaCapableBrowserNamesOnlyATwaProvider() {
        start(withBrowser = false)
        // With no TWA-capable browser set up the answer is null; after a BrowserStandIn with
        // twaCapable true, its package is returned.
        assertNull(link.getTwaCapableBrowser(host))
        BrowserStandIn(host, twaCapable = true)
        assertEquals(BrowserStandIn.PACKAGE, link.getTwaCapableBrowser(host))
    }
}
