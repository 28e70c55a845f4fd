/*
 * Chooses the SharedPreferences store the library uses: either a store from
 * SharedPreferencesFactory or an Armadillo-encrypted store. create first deletes a legacy
 * preferences file. On API 23 and up it asks SecureStoreMeta which protocol is recorded. For
 * "crypto" it writes a probe value and reads it back; on success it keeps that store and empties
 * the Armadillo one, while a mismatch or a security or I/O exception records "armadillo" and falls
 * back. The chosen store is wrapped in SecureStore.
 */
package com.gallerio.internal

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.util.Log
import androidx.annotation.RestrictTo
import at.favre.lib.armadillo.Armadillo
import java.io.File
import java.io.IOException
import java.security.GeneralSecurityException

/**
 * Adds no behaviour of its own, because Kotlin class delegation forwards each SharedPreferences
 * method to backend.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
class SecureStore(private val backend: SharedPreferences) : SharedPreferences by backend {
    companion object {
        @JvmStatic
        fun create(context: Context): SecureStore {
            // Old storage - delete it
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                context.deleteSharedPreferences("MTIsshoTsucho")
            } else {
                // deleteSharedPreferences only exists from API 24, so older devices remove the XML
                // file directly from the app's shared_prefs directory; a missing file is not
                // treated as an error.
                File("/data/data/${context.packageName}/shared_prefs", "MTIsshoTsucho.xml").delete()
            }

            val preferences = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                val meta = SecureStoreMeta(context)
                val fac = SharedPreferencesFactory(context)

                if (meta.getProtocol() == "crypto") {
                    try {
                        val prefs = fac(context)

                        // commit is synchronous, so the probe write has finished before it is read
                        // back below.
                        val editor = prefs.edit().apply {
                            putString("TestKeyStore", "Testing")
                            commit()
                        }

                        // TEST TO SEE IF THIS ACTUALLY WORKS!
                        val result = prefs.getString("TestKeyStore", "Failed")
                        if (result == "Testing") {
                            editor.remove("TestKeyStore").commit()

                            meta.updateProtocol("crypto")
                            // If we succeed, we can clear the old one
                            createArmadilloPreferences(context).edit().clear().commit()

                            prefs
                        } else {
                            // Only the "crypto" branch updates the protocol, so once "armadillo"
                            // is recorded, later calls go straight to the Armadillo store and
                            // never probe the factory store again.
                            meta.updateProtocol("armadillo")
                            createArmadilloPreferences(context)
                        }
                    } catch (e: GeneralSecurityException) {
                        Log.e(
                            SecureStore::class.java.simpleName,
                            "SecurityException: Could be a keystore issue, check the error for more details message: " + e.message
                                    + ".\n Stacktrace:\n" + e.stackTrace.joinToString("\n")
                        )
                        meta.updateProtocol("armadillo")
                        createArmadilloPreferences(context)
                    } catch (e: IOException) {
                        Log.e(
                            SecureStore::class.java.simpleName, "IOException: Check to " +
                                    "make sure you have enough disk space and that the file doesn't " +
                                    "exist." + e.message
                        )
                        meta.updateProtocol("armadillo")
                        createArmadilloPreferences(context)
                    }
                } else {
                    createArmadilloPreferences(context)
                }
            } else {
                createArmadilloPreferences(context)
            }

            return SecureStore(preferences)
        }

        fun createArmadilloPreferences(context: Context): SharedPreferences {
            return Armadillo.create(context, "MTLinkSDK_Crypto")
                .encryptionFingerprint(context)
                .build()
        }
    }
}
