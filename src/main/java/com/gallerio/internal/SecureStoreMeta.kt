/*
 * Records which backend SecureStore uses in a plain private preferences file; a missing entry
 * reads as crypto.
 */
package com.gallerio.internal

import android.content.Context

internal class SecureStoreMeta(
    context: Context
) {
    private val preferences = context.getSharedPreferences("MTLinkSDK_Crypto_meta", Context.MODE_PRIVATE)

    fun getProtocol(): String {
        return preferences.getString("crypto_protocol", null)
            ?: "crypto"
    }

    fun updateProtocol(value: String) {
        preferences.edit()
            .putString("crypto_protocol", value)
            .commit()
    }
}
