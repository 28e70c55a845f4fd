/*
 * Persists SDK tokens and link-flow state in the SharedPreferences that SecureStore supplies,
 * behind one shared instance that init sets and that must be set before any use of shared. OAuth
 * credentials are stored under GuestTokenKey and MoneytreeTokenKey as URL-safe, unwrapped Base64
 * of their JSON, and are read back through loadToken and toOAuthCredential. During init, tokens
 * from the older encrypted preferences file are decrypted and re-encoded into this store wherever
 * no token exists yet, and the old file is then deleted. The state nonce, FCM token, PKCE request
 * and saga metadata are kept as plain strings alongside the tokens.
 */
package com.gallerio.internal

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.provider.Settings
import android.util.Base64
import android.util.Log

import androidx.core.content.edit

import com.gallerio.auth.model.OAuthCredential
import com.gallerio.internal.model.SagaMetaData

import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

internal class TokenStorage private constructor(val preferences: SharedPreferences): TokenProvider {

    companion object {

        /**
         * A shared instance of [TokenStorage], which can be used to retrieve and manage
         * SDK OAuth (and client) tokens. It is set by [init].
         */
        lateinit var shared: TokenStorage

        @JvmStatic
        fun init(context: Context) {
            // Assigned first so that migration runs on the shared instance; reading shared before
            // init throws UninitializedPropertyAccessException.
            shared = TokenStorage(SecureStore.create(context))
            shared.migrateTokensIfNeeded(context)
        }
    }

    private fun migrateTokensIfNeeded(context: Context) {
        // Nothing to migrate once the old preferences file is gone
        if (!context.getPreferencesFile().exists()) {
            return
        }

        val packageName = context.packageName
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        // The old ciphertext can only be read with an Encryption built from the package name and
        // this device's ANDROID_ID.
        val encryption = Encryption(packageName, androidId)
        val oldSharedPreferences = context.getSharedPreferences("MTIsshoTsucho", Context.MODE_PRIVATE)

        try {
            // A token already present in the new store wins, so the old value is copied only into
            // an empty key.
            if (loadToken("GuestTokenKey") == null) {
                // Decryption yields Base64 text that decodes to the token JSON, which may use
                // camelCase keys that toOAuthCredential rewrites. The token is then re-serialized
                // with oauthSerializer into the same form that setGuestToken writes.
                oldSharedPreferences.getString("GuestTokenKey", null)?.let { ciphertext ->
                    val tokenJson = Base64.decode(
                        encryption.decrypt(ciphertext),
                        Base64.URL_SAFE or Base64.NO_WRAP
                    ).toString(Charsets.UTF_8)
                    val token = tokenJson
                        .toOAuthCredential(OAuthCredential.serializer())
                    val base64 = Base64.encodeToString(
                        Json.encodeToString(
                            oauthSerializer,
                            token
                        ).toByteArray(Charsets.UTF_8),
                        Base64.URL_SAFE or Base64.NO_WRAP
                    )
                    preferences.edit {
                        putString("GuestTokenKey", base64)
                    }
                }
            }

            if (loadToken("MoneytreeTokenKey") == null) {
                oldSharedPreferences.getString("MoneytreeTokenKey", null)?.let { ciphertext ->
                    val tokenJson = Base64.decode(
                        encryption.decrypt(ciphertext),
                        Base64.URL_SAFE or Base64.NO_WRAP
                    ).toString(Charsets.UTF_8)
                    val token = tokenJson
                        .toOAuthCredential(OAuthCredential.serializer())
                    val base64 = Base64.encodeToString(
                        Json.encodeToString(
                            oauthSerializer,
                            token
                        ).toByteArray(Charsets.UTF_8),
                        Base64.URL_SAFE or Base64.NO_WRAP
                    )
                    preferences.edit {
                        putString("MoneytreeTokenKey", base64)
                    }
                }
            }

            // deleteSharedPreferences exists only from API 24; older versions delete the XML file
            // directly at the path from getPreferencesFile.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                context.deleteSharedPreferences("MTIsshoTsucho")
            } else {
                context.getPreferencesFile().delete()
            }
        } catch (e: Exception) {
            Log.e("TokenStorage", "Failed to migrate old tokens.", e)
        }
    }

    var stateNonce: String?
        get() {
            return preferences.getString("STATE_NONCE", null)
        }
        set(value) {
            // edit(true) commits synchronously, so the nonce is on disk before the setter returns;
            // the token setters use an asynchronous apply instead.
            preferences.edit(true) {
                putString("STATE_NONCE", value)
            }
        }

    var fcmToken: String?
        get() {
            return preferences.getString("FCM_TOKEN", null)
        }
        set(value) {
            preferences.edit(true) {
                putString("FCM_TOKEN", value)
            }
        }

    private val oauthSerializer: KSerializer<OAuthCredential> = OAuthCredential.serializer()
    private val sagaSerializer: KSerializer<SagaMetaData> = SagaMetaData.serializer()

    /**
     * Yields a default SagaMetaData when nothing is stored; a stored string that cannot be decoded
     * makes decodeFromString throw.
     */
    val sagaMetaData: SagaMetaData
        get() {
            val metaDataString = preferences.getString("SAGA", null)

            if (metaDataString != null) {
                return json.decodeFromString(sagaSerializer, metaDataString)
            } else {
                return SagaMetaData()
            }
        }

    fun pushSagaMetaData(saga: LinkSaga) {
        preferences.edit(true) {
            // This read sees the stored value, not edits still pending in this editor, and the
            // result is committed synchronously.
            val metaData = preferences.getString("SAGA", null)
                ?.let { json.decodeFromString(sagaSerializer, it) }
                ?: SagaMetaData()
            // The current saga is kept as the previous one
            val pushed = metaData.copy(metaData.currentSaga, saga)
            putString("SAGA", json.encodeToString(sagaSerializer, pushed))
        }
    }

    var pkce: CorePKCE?
        get() {
            val pkceString = preferences.getString("PKCE_REQ", null) ?: return null

            return json.decodeFromString(CorePKCE.serializer(), pkceString)
        }
        set(value) {
            // A null value writes null through putString, which removes the PKCE_REQ key.
            val string = value?.let { json.encodeToString(CorePKCE.serializer(), it) }
            preferences.edit(true) {
                putString("PKCE_REQ", string)
            }
        }

    val moneytreeToken: OAuthCredential?
        get() {
            return loadToken("MoneytreeTokenKey")
        }

    /**
     * Encoded exactly as in migration so that loadToken can read it back. The write is applied
     * asynchronously, but the in-memory value is updated at once.
     */
    fun setMoneytreeToken(token: OAuthCredential) {
        val base64 = Base64.encodeToString(
            Json.encodeToString(oauthSerializer, token).toByteArray(Charsets.UTF_8),
            Base64.URL_SAFE or Base64.NO_WRAP)
        preferences.edit {
            putString("MoneytreeTokenKey", base64)
        }
    }

    /**
     * Checks if an SDK OAuth token is already available.
     */
    fun hasMoneytreeToken(): Boolean {
        return this.moneytreeToken != null
    }

    override val clientToken: OAuthCredential?
        get() {
            return loadToken("GuestTokenKey")
        }

    fun setGuestToken(token: OAuthCredential) {
        val base64 = Base64.encodeToString(
            Json.encodeToString(oauthSerializer, token).toByteArray(Charsets.UTF_8),
            Base64.URL_SAFE or Base64.NO_WRAP
        )
        preferences.edit {
            putString("GuestTokenKey", base64)
        }
    }

    /**
     * @return True if a client access token is available. False otherwise.
     */
    override fun hasClientAccessToken(): Boolean {
        return this.clientToken != null
    }

    /**
     * Removes both tokens in one synchronous commit, whereas removeGuestToken only applies its
     * removal asynchronously.
     */
    override fun clearTokens() {
        preferences.edit(true) {
            remove("GuestTokenKey")
            remove("MoneytreeTokenKey")
        }
    }

    override fun removeGuestToken() {
        preferences.edit {
            remove("GuestTokenKey")
        }
    }

    /**
     * Returns null only when the key is absent; invalid Base64 makes Base64.decode throw
     * IllegalArgumentException, and bad JSON makes decoding throw, with neither caught here.
     */
    private fun loadToken(key: String): OAuthCredential? {
        return preferences.getString(key, null)?.let {
            val tokenJson = Base64.decode(it, Base64.URL_SAFE or Base64.NO_WRAP).toString(Charsets.UTF_8)
            tokenJson.toOAuthCredential(OAuthCredential.serializer())
        }
    }
}
