package com.gallerio.internal

import android.content.Context
import android.content.SharedPreferences

/**
 * Stores a flag for the key used to store the moneytree SDK crypto, giving us visibility on the crypto
 * protocol that was used to create it and if we need to rely on the fallback.
 */
internal class SecureStoreMeta(context: Context) {
    /**
     * This is a plain, unencrypted file, kept apart from the encrypted store so it can be read
     * before a backend is chosen.
     */
    private val store: SharedPreferences = context.getSharedPreferences("MTLinkSDK_Crypto_meta", Context.MODE_PRIVATE)

    val protocol: String
        get() = store.getString("crypto_protocol", null) ?: "crypto"

    fun updateProtocol(value: String) {
        store.edit().let {
            it.putString("crypto_protocol", value)
            // commit() writes synchronously, so the choice is on disk before the store is
            // returned.
            it.commit()
        }
    }
}
