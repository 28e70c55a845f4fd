/*
 * Supplies a SharedPreferences that delegates every call to a backend chosen once in create.
 * openPreferences prefers AndroidX encrypted preferences and falls back to Armadillo. It records
 * the choice in SecureStoreMeta, so launches after a fallback skip the encrypted attempt.
 */
package com.gallerio.internal

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import at.favre.lib.armadillo.Armadillo
import java.io.IOException
import java.security.GeneralSecurityException

internal class SecureStore(
    private val backend: SharedPreferences
) : SharedPreferences by backend {
    companion object {
        @JvmStatic
        fun create(context: Context): SecureStore {
            val secureStoreMeta = SecureStoreMeta(context)
            val backend =
                openPreferences(
                    context,
                    secureStoreMeta,
                    EncryptedPreferencesFactory(context)
                )
            return SecureStore(backend)
        }

        /**
         * createEncryptedPreferences is injectable so the encrypted store can be substituted;
         * create passes EncryptedPreferencesFactory.
         */
        internal fun openPreferences(
            context: Context,
            meta: SecureStoreMeta,
            createEncryptedPreferences: (Context) -> SharedPreferences
        ): SharedPreferences {
            // Any recorded protocol other than crypto, such as armadillo, goes straight to
            // Armadillo. An unset protocol reads as crypto, so a first launch tries the encrypted
            // store.
            if (meta.getProtocol() != "crypto") {
                return openArmadilloPreferences(context)
            }
            // Only GeneralSecurityException and IOException lead to the fallback; other exceptions
            // propagate out of create.
            try {
                val encryptedPreferences = createEncryptedPreferences(context)
                // Write and read back a probe value to check that the encrypted store works.
                val editor = encryptedPreferences.edit()
                editor.putString("TestKeyStore", "Testing").commit()
                // When the probe reads back, the probe is removed, crypto is recorded and the
                // Armadillo store is cleared, dropping data left from an earlier fallback.
                if (encryptedPreferences.getString("TestKeyStore", "Failed") == "Testing") {
                    editor.remove("TestKeyStore").commit()
                    meta.updateProtocol("crypto")
                    openArmadilloPreferences(context)
                        .edit()
                        .clear()
                        .commit()
                    return encryptedPreferences
                }
            } catch (e: GeneralSecurityException) {
                Log.e(
                    "SecureStore",
                    "SecurityException: Could be a keystore issue, check the error for more details message: " +
                            e.message + ".\nStacktrace:\n" + e.stackTrace.joinToString("\n")
                )
            } catch (e: IOException) {
                Log.e(
                    "SecureStore",
                    "IOException: Check to make sure you have enough disk space and that the file doesn't exist.${e.message}"
                )
            }
            // Reached on a probe mismatch or a caught exception; recording armadillo makes later
            // calls return at the protocol check.
            meta.updateProtocol("armadillo")
            return openArmadilloPreferences(context)
        }

        internal fun openArmadilloPreferences(context: Context): SharedPreferences {
            return Armadillo.create(context, "MTLinkSDK_Crypto")
                .encryptionFingerprint(context)
                .build()
        }
    }
}
