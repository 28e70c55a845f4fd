/*
 * Creates the AndroidX EncryptedSharedPreferences file MTLinkSDK_Crypto, encrypting keys with
 * AES256-SIV and values with AES256-GCM under a keystore master key.
 */
package com.gallerio.internal

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

internal class EncryptedPreferencesFactory(
    private val context: Context
) : (Context) -> SharedPreferences {
    override fun invoke(receiver: Context): SharedPreferences {
        // StrongBox backing is only requested; devices lacking StrongBox still receive an
        // AES256-GCM key.
        val masterKey = MasterKey.Builder(
            context,
            "_jp_moneytree_link_sdk_crypto_storage_master_key_"
        ).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).setRequestStrongBoxBacked(true).build()
        return EncryptedSharedPreferences.create(
            context,
            "MTLinkSDK_Crypto",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }
}
