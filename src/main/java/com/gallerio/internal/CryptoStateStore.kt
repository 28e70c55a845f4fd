/*
 * Keeps a single state string in encrypted shared preferences built with Armadillo, using a fixed
 * preferences name and a fingerprint taken from the context.
 */
package com.gallerio.internal

import android.content.Context
import android.content.SharedPreferences
import android.support.annotation.RestrictTo
import at.favre.lib.armadillo.Armadillo

@RestrictTo(RestrictTo.Scope.LIBRARY)
class CryptoStateStore(context: Context) : StateStore {

    companion object {
        const val KEY_STATE = ":mtlink:core:state"
    }

    private val preferences: SharedPreferences = Armadillo.create(context, "com.gallerio.mtlink")
        .encryptionFingerprint(context)
        .build()

    /**
     * Reads yield an empty string when nothing is stored, and writes are applied asynchronously.
     */
    override var state: String
        get() = preferences.getString(KEY_STATE, "") ?: ""
        set(value) {
            preferences.edit().putString(KEY_STATE, value).apply()
        }

    /**
     * Removes every entry in this preferences file, not just the state key.
     */
    override fun clear() {
        preferences.edit().clear().apply()
    }
}
