/*
 * Persists authentication state in a SharedPreferences instance: the PKCE request, state nonce,
 * FCM token, saga metadata, and two OAuth credentials (guest and Moneytree). init builds the
 * single shared instance over SecureStore and publishes it, then moves credentials out of a legacy
 * encrypted preferences file. Credentials are stored as URL-safe Base64 of their JSON, while PKCE
 * and saga data are stored as plain JSON. Every getter reads preferences afresh, so there is no
 * in-memory copy to keep in step.
 */
package com.gallerio.internal

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.provider.Settings
import android.util.Base64
import android.util.Log
import com.gallerio.auth.model.OAuthCredential
import com.gallerio.internal.model.SagaMetaData
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

internal class TokenStorage private constructor(
    private val preferences: SharedPreferences
) : TokenProvider {
    private val credentialSerializer: KSerializer<OAuthCredential> =
        OAuthCredential.serializer()

    private val sagaSerializer: KSerializer<SagaMetaData> =
        SagaMetaData.serializer()

    /**
     * The getter returns null only when PKCE_REQ is absent; a stored value that cannot be decoded
     * throws from decodeFromString.
     */
    var pkce: CorePKCE?
        get() {
            val payload = preferences.getString("PKCE_REQ", null) ?: return null
            return json.decodeFromString(CorePKCE.serializer(), payload)
        }
        set(value) {
            val payload = value?.let { json.encodeToString(CorePKCE.serializer(), it) }
            preferences.edit()
                .putString("PKCE_REQ", payload)
                .commit()
        }

    var stateNonce: String?
        get() = preferences.getString("STATE_NONCE", null)
        set(value) {
            preferences
                .edit()
                .putString("STATE_NONCE", value)
                .commit()
        }

    /**
     * Never null: before SAGA is first written, readSagaMetaData yields a default-constructed
     * SagaMetaData.
     */
    val sagaMetaData: SagaMetaData
        get() = readSagaMetaData()

    var fcmToken: String?
        get() = preferences.getString("FCM_TOKEN", null)
        set(value) {
            preferences
                .edit()
                .putString("FCM_TOKEN", value)
                .commit()
        }

    /**
     * Read-modify-write: it loads the current metadata, or the default, and keeps currentSaga as
     * the first positional copy argument with saga as the second. It then commits the whole object
     * back under SAGA.
     */
    fun pushSagaMetaData(saga: LinkSaga) {
        val current = readSagaMetaData()
        val next = current.copy(current.currentSaga, saga)
        preferences.edit()
            .putString("SAGA", json.encodeToString(sagaSerializer, next))
            .commit()
    }

    val moneytreeToken: OAuthCredential?
        get() = readCredential("MoneytreeTokenKey")

    fun setMoneytreeToken(token: OAuthCredential) {
        writeCredential("MoneytreeTokenKey", token)
    }

    fun hasMoneytreeToken() = moneytreeToken != null

    override val clientToken: OAuthCredential?
        get() = readCredential("GuestTokenKey")

    fun setGuestToken(token: OAuthCredential) {
        writeCredential("GuestTokenKey", token)
    }

    override fun hasClientAccessToken() = clientToken != null

    /**
     * Removes both credentials in one committed edit; PKCE, nonce, FCM token and saga data stay.
     */
    override fun clearTokens() {
        preferences.edit()
            .remove("GuestTokenKey")
            .remove("MoneytreeTokenKey")
            .commit()
    }

    /**
     * Drops only the guest credential, applied asynchronously instead of committed.
     */
    override fun removeGuestToken() {
        preferences.edit()
            .remove("GuestTokenKey")
            .apply()
    }

    private fun readSagaMetaData(): SagaMetaData {
        val payload = preferences.getString("SAGA", null) ?: return SagaMetaData()
        return json.decodeFromString(sagaSerializer, payload)
    }

    /**
     * Reverses writeCredential: unwrapped URL-safe Base64 is decoded to UTF-8 JSON, which is then
     * parsed.
     */
    private fun readCredential(key: String): OAuthCredential? {
        val stored = preferences.getString(key, null) ?: return null
        val json = String(Base64.decode(stored, Base64.NO_WRAP or Base64.URL_SAFE), Charsets.UTF_8)
        return toOAuthCredential(json, OAuthCredential.serializer())
    }

    /**
     * Encodes with the Json default instance, not the json property used for PKCE and saga data.
     */
    private fun writeCredential(key: String, credential: OAuthCredential) {
        val bytes = Json.encodeToString(credentialSerializer, credential).toByteArray(Charsets.UTF_8)
        val payload = Base64.encodeToString(bytes, Base64.NO_WRAP or Base64.URL_SAFE)
        preferences.edit()
            .putString(key, payload)
            .apply()
    }

    /**
     * Acts only when the current store has nothing under key and the legacy file has a value. The
     * legacy value is decrypted, Base64-decoded and parsed, then stored again in the current
     * format. Failures propagate to migrateTokensIfNeeded.
     */
    private fun migrateCredential(key: String, legacy: SharedPreferences, encryption: Encryption) {
        val existing = readCredential(key)
        if (existing != null) return
        val stored = legacy.getString(key, null) ?: return
        val decrypted = encryption.decrypt(stored)
        val json = String(Base64.decode(decrypted, Base64.NO_WRAP or Base64.URL_SAFE), Charsets.UTF_8)
        val credential = toOAuthCredential(json, OAuthCredential.serializer())
        writeCredential(key, credential)
    }

    // Moves tokens from the legacy encrypted preferences file into this storage.
    internal fun migrateTokensIfNeeded(context: Context) {
        val legacyFile = context.legacyTokenFile()
        if (!legacyFile.exists()) return
        val key = context.packageName
        // Legacy decryption is keyed by the package name with the device's ANDROID_ID as vector.
        val vector = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        val encryption = Encryption(key, vector)
        val legacy = context.getSharedPreferences("MTIsshoTsucho", Context.MODE_PRIVATE)
        try {
            migrateCredential("GuestTokenKey", legacy, encryption)
            migrateCredential("MoneytreeTokenKey", legacy, encryption)
            // The legacy file is deleted only after both credentials migrate without throwing;
            // otherwise it stays and the next init retries. API 24 and later use
            // deleteSharedPreferences.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                context.deleteSharedPreferences("MTIsshoTsucho")
            } else {
                context.legacyTokenFile().delete()
            }
        } catch (e: Exception) {
            Log.e("TokenStorage", "Failed to migrate old tokens.", e)
        }
    }

    companion object {
        /**
         * Reading this before init throws UninitializedPropertyAccessException.
         */
        lateinit var shared: TokenStorage

        @JvmStatic
        fun init(context: Context) {
            val storage = TokenStorage(SecureStore.create(context))
            // Published before migration, so shared is set even when migration logs a failure.
            shared = storage
            storage.migrateTokensIfNeeded(context)
        }
    }
}
