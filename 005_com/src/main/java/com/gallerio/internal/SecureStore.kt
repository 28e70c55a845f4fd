package com.gallerio.internal

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import at.favre.lib.armadillo.Armadillo
import java.io.IOException
import java.security.GeneralSecurityException

/**
 * This SecureStore class allows us to resolve the crypto storage type
 * and read or write values in the encrypted shared preference
 *
 * It first tries to get EncryptedSharedPreferences as it is the most preferred
 * then we try writing to it, if that fails, we use Armadillo instead which
 * does a pretty good job of encryption as well
 */
class SecureStore(private val backend: SharedPreferences) : SharedPreferences by backend {
    /**
     * The returned store forwards all SharedPreferences calls to the backend picked by
     * selectBackend.
     */
    companion object {
        @JvmStatic
        fun create(context: Context): SecureStore {
            return SecureStore(openStore(context))
        }

        // Create  a new EncryptedSharedPreferences
        private fun createEncryptedPreferences(context: Context, ctx: Context): SharedPreferences {
            return EncryptedSharedPreferences.create(context,
                    "MTLinkSDK_Crypto",
                    MasterKey.Builder(
                        context,
                        "_jp_moneytree_link_sdk_crypto_storage_master_key_"
                    ).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).setRequestStrongBoxBacked(true).build(),
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        }

        private fun openStore(context: Context) =
                selectBackend(context, SecureStoreMeta(context)) { c ->
                    createEncryptedPreferences(context, c)
                }

        /**
         * Try to write to EncryptedSharedPreferences
         * if it fails, we use Armadillo and remember that we need to
         * write with Armadillo for the future.
         */
        private fun selectBackend(context: Context, meta: SecureStoreMeta, function: (Context) -> SharedPreferences): SharedPreferences {
            // Once the stored protocol is "armadillo", EncryptedSharedPreferences is never tried
            // again, so later runs keep reading the same backend.
            if (meta.protocol != "crypto") {
                return Armadillo.create(context, "MTLinkSDK_Crypto").encryptionFingerprint(context).build()
            }
            try {
                // A write followed by a read-back checks that the keystore-backed encryption
                // really works on this device. Creating the store alone does not prove that.
                val preference = function(context)
                val edit = preference.edit()
                edit.putString("TestKeyStore", "Testing")
                edit.commit()

                // If the read-back does not match, no exception is thrown, but control still falls
                // through to the Armadillo fallback.
                if (preference.getString("TestKeyStore", "Failed") == "Testing") {

                    // The probe key is removed so it is never seen as stored data.
                    edit.remove("TestKeyStore").commit()

                    meta.updateProtocol("crypto")
                    // Any data left in Armadillo is cleared once the encrypted store is confirmed.
                    // This keeps only one backend holding values.
                    Armadillo.create(context, "MTLinkSDK_Crypto")
                        .encryptionFingerprint(context).build().edit().apply {
                            clear()
                            commit()
                        }

                    return preference
                }
            } catch (sec: GeneralSecurityException) {
                Log.e("SecureStore", "SecurityException: Could be a keystore issue, check the error for more details message: "
                        + sec.message + ".\nStacktrace:\n" + sec.stackTrace.joinToString("\n"))
            } catch (ioe: IOException) {
                Log.e("SecureStore", "IOException: Check to make sure you have enough disk space and that the file doesn't exist." + ioe.message)
            }
            // The fallback is recorded before returning, so later calls go straight to Armadillo.
            meta.updateProtocol("armadillo")
            return Armadillo.create(context, "MTLinkSDK_Crypto").encryptionFingerprint(context).build()
        }
    }
}
