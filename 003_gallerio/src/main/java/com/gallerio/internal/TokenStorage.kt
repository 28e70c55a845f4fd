/*
 * Persists OAuth credentials, login state, PKCE data and saga metadata in a SharedPreferences
 * store, one key per value. A single instance is held in shared and must be set by init before any
 * use. Credentials are saved as JSON in URL-safe Base64 without line wraps and are decoded again
 * on every read, so nothing is cached in memory. PKCE data and saga metadata are stored as plain
 * JSON.
 */
package com.gallerio.internal

import android.content.SharedPreferences
import android.util.Base64
import com.gallerio.auth.model.OAuthCredential
import com.gallerio.internal.model.SagaMetaData
import kotlinx.serialization.json.Json

class TokenStorage(preferences: SharedPreferences) : TokenProvider {
    companion object {
        lateinit var shared: TokenStorage

        @JvmStatic
        fun init(preferences: SharedPreferences) {
            Companion.shared = TokenStorage(preferences)
        }
    }

    private val oAuthCredentialSerializer = OAuthCredential.serializer()
    private val sagaMetaDataSerializer = SagaMetaData.serializer()

    private val preferences = preferences

    val moneytreeToken: OAuthCredential?
        get() = loadToken("MoneytreeTokenKey")

    fun setMoneytreeToken(token: OAuthCredential) {
        saveToken("MoneytreeTokenKey", token)
    }

    fun hasMoneytreeToken(): Boolean = moneytreeToken != null

    override val clientToken: OAuthCredential?
        get() = loadToken("GuestTokenKey")


    /**
     * apply writes asynchronously, unlike clearTokens, which uses commit and blocks until both
     * token keys are removed.
     */
    override fun removeGuestToken() {
        preferences.edit()
            .remove("GuestTokenKey")
            .apply()
    }

    fun setGuestToken(token: OAuthCredential) {
        saveToken("GuestTokenKey", token)
    }

    override fun hasClientAccessToken(): Boolean = clientToken != null

    override fun clearTokens() {
        preferences.edit().apply {
            remove("GuestTokenKey")
            remove("MoneytreeTokenKey")
            commit()
        }
    }

    var stateNonce: String?
        get() = preferences.getString("STATE_NONCE", null)
        set(value) {
            preferences.edit().apply {
                putString("STATE_NONCE", value)
                commit()
            }
        }

    var fcmToken: String?
        get() = preferences.getString("FCM_TOKEN", null)
        set(value) {
            preferences.edit().apply {
                putString("FCM_TOKEN", value)
                commit()
            }
        }

    val sagaMetaData: SagaMetaData
        get() = loadSagaMetaData()

    /**
     * Reads the current metadata and builds a copy that keeps its currentSaga and takes saga as
     * the second constructor argument. It then writes the result back as JSON under SAGA with
     * commit.
     */
    fun pushSagaMetaData(saga: LinkSaga) {
        preferences.edit().apply {
            val current = loadSagaMetaData()
            val newSagaMetaData = current.copy(current.currentSaga, saga)
            putString("SAGA", json.encodeToString(sagaMetaDataSerializer, newSagaMetaData))
            commit()
        }
    }

    var pkce: CorePKCE?
        get() {
            val req = preferences.getString("PKCE_REQ", null) ?: return null
            return json.decodeFromString(CorePKCE.serializer(), req)
        }
        set(value) {
            // A null value makes putString remove PKCE_REQ, so the getter returns null again
            // afterwards.
            val json: String? = value?.let { json.encodeToString(CorePKCE.serializer(), it) }

            preferences.edit().apply {
                putString("PKCE_REQ", json)
                commit()
            }
        }

    private fun loadSagaMetaData(): SagaMetaData {
        // A missing SAGA entry yields a default SagaMetaData, so the sagaMetaData property never
        // returns null.
        return preferences.getString("SAGA", null)?.let { json.decodeFromString(sagaMetaDataSerializer, it) }
            ?: SagaMetaData()
    }

    private fun loadToken(key: String): OAuthCredential? {
        val savedTokenString = preferences.getString(key, null) ?: return null
        // The flags must match those in saveToken; the decoded bytes are the JSON text written
        // there.
        val savedString = Base64.decode(savedTokenString, Base64.URL_SAFE or Base64.NO_WRAP)
        return String(savedString).toOAuthCredential(OAuthCredential.serializer())
    }

    private fun saveToken(key: String, token: OAuthCredential) {
        val json = Json.encodeToString(oAuthCredentialSerializer, token)
        val savedString = Base64.encodeToString(
            json.toByteArray(),
            Base64.URL_SAFE or Base64.NO_WRAP
        )
        preferences.edit().putString(key, savedString).apply()
    }
}
