package com.gallerio.internal

import android.util.Base64
import android.util.Log
import java.io.UnsupportedEncodingException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import kotlin.text.Charsets

/**
 * Utility helper to generate PKCE-related information.
 */
internal class AlgorithmHelper {
    private companion object {
        const val LOG_TAG: String = "AlgorithmHelper"
    }

    /**
     * Generate a random code verifier to use in a PKCE OAuth flow.
     */
    fun generateCodeVerifier(): String {

        // Generate a random sequence of bytes
        val randomElement = SecureRandom()
        // 32 random bytes encode to 43 unpadded URL-safe Base64 characters, within the 43 to 128
        // length PKCE allows for a verifier.
        val buffer = ByteArray(32)
        randomElement.nextBytes(buffer)

        // Get the Base64 string from the byte array
        return Base64.encodeToString(buffer, Base64.NO_PADDING or Base64.NO_WRAP or Base64.URL_SAFE)
    }

    /**
     * Generate a code challenge for a given PKCE code verifier
     * @param codeVerifier a code verifier
     */
    fun generateCodeChallenge(codeVerifier: String): String {

        val bytes: ByteArray
        try {
            // Get the ASCII byte array
            bytes = codeVerifier.toByteArray(Charsets.US_ASCII)
        } catch (error: UnsupportedEncodingException) {
            Log.e(LOG_TAG, "Could not convert string to an ASCII byte array.", error)
            // Both failures are rethrown as IllegalStateException because the platform is expected
            // to provide US-ASCII and SHA-256.
            throw IllegalStateException("Could not convert string to an ASCII byte array.", error)
        }

        val digest: ByteArray
        try {
            // Generate the SHA 256 byte array signature from the ASCII bytes
            val shaDigest = MessageDigest.getInstance("SHA-256")
            shaDigest.update(bytes, 0, bytes.size)
            digest = shaDigest.digest()
        } catch (error: NoSuchAlgorithmException) {
            Log.e(LOG_TAG, "Failed to get SHA-256 signature", error)
            throw IllegalStateException("Failed to get SHA-256 signature", error)
        }

        // Return the base64 representation of the byte array signature
        return Base64.encodeToString(digest, Base64.NO_PADDING or Base64.NO_WRAP or Base64.URL_SAFE)
    }

}
