/*
 * Checks the SDK's encrypted storage: which protocol SecureStore picks and records in
 * SecureStoreMeta, and that tokens the old SDK saved are moved into TokenStorage by start.
 */
package com.gallerio

import android.content.Context
import android.provider.Settings
import android.util.Base64
import com.gallerio.internal.Encryption
import com.gallerio.internal.SecureStore
import com.gallerio.internal.SecureStoreMeta
import com.gallerio.stubs.AndroidOpenSSLStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.security.KeyStoreException

class StorageTest : LinkTestBase() {

    @Test
    fun secureStoreFallsBackToArmadilloAndRemembersIt() {
        start()
        val context = RuntimeEnvironment.getApplication()
        val meta = SecureStoreMeta(context)
        assertEquals("armadillo", meta.getProtocol())

        // With the meta cleared, the given opener is tried again; a working one is returned as is
        // and crypto is recorded.
        context.getSharedPreferences("MTLinkSDK_Crypto_meta", Context.MODE_PRIVATE).edit().clear().commit()
        val working = context.getSharedPreferences("encrypted", Context.MODE_PRIVATE)
        assertSame(working, SecureStore.openPreferences(context, meta) { working })
        assertEquals("crypto", meta.getProtocol())

        // An opener that throws KeyStoreException gives other preferences and records armadillo,
        // and from then on even a working opener is not used.
        assertNotSame(working, SecureStore.openPreferences(context, meta) { throw KeyStoreException("no keystore") })
        assertEquals("armadillo", meta.getProtocol())
        assertNotSame(working, SecureStore.openPreferences(context, meta) { working })
    }

    @Test
    fun tokensOfTheOldSdkAreMigrated() {
        AndroidOpenSSLStandIn.install()
        val context = RuntimeEnvironment.getApplication()
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
        val old = """{"accessToken":"old-access","refreshToken":"old-refresh","createdAt":1,"expiresIn":2,"resourceServer":"rs"}"""
        // The old format: the token JSON, URL-safe Base64 without wrapping, then encrypted with
        // the package name and the device id set above.
        val encrypted = Encryption(context.packageName, "0123456789abcdef")
            .encrypt(Base64.encodeToString(old.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP))
        context.getSharedPreferences("MTIsshoTsucho", Context.MODE_PRIVATE).edit().putString("GuestTokenKey", encrypted).commit()
        // The old SDK's preferences file, at the fixed path the SDK checks
        val marker = File("/data/data/${context.packageName}/shared_prefs", "MTIsshoTsucho.xml")
        // Only the file's presence matters; its content is an empty map, and the tokens come from
        // the preferences written above.
        marker.parentFile!!.mkdirs()
        marker.writeText("<map/>")
        try {
            start()
        } finally {
            marker.delete()
        }

        assertEquals("old-access", storage.clientToken!!.accessToken)
        assertEquals("old-refresh", storage.clientToken!!.refreshToken)
        assertTrue(context.getSharedPreferences("MTIsshoTsucho", Context.MODE_PRIVATE).all.isEmpty())
    }
}
