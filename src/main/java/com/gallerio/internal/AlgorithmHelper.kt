/*
 * Builds a random code verifier and derives its SHA-256 code challenge, both as unpadded URL-safe
 * Base64 on a single line. The two methods share no state. A caller keeps the verifier and passes
 * that same string to generateCodeChallenge to get the value that is sent ahead of it.
 */
package com.gallerio.internal

import android.util.Base64
import android.util.Log
import java.io.UnsupportedEncodingException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom

internal class AlgorithmHelper {
    fun generateCodeVerifier(): String {
        val verifierBytes = ByteArray(32)
        val secureRandom = SecureRandom()
        secureRandom.nextBytes(verifierBytes)
        // 32 random bytes encode to 43 characters with no padding and no line breaks, so the
        // verifier can go straight into a URL.
        return Base64.encodeToString(verifierBytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }

    fun generateCodeChallenge(codeVerifier: String): String {
        // Both failure paths log the cause and rethrow it as IllegalStateException, so callers see
        // one unchecked exception type.
        val asciiBytes = try {
            codeVerifier.toByteArray(Charsets.US_ASCII)
        } catch (e: UnsupportedEncodingException) {
            Log.e(TAG, "Could not convert string to an ASCII byte array.", e)
            throw IllegalStateException("Could not convert string to an ASCII byte array.", e)
        }

        val digestBytes: ByteArray = try {
            val md: MessageDigest = MessageDigest.getInstance("SHA-256");
            
            md.update(asciiBytes , 0, asciiBytes.size)
            md.digest()
        } catch (e: NoSuchAlgorithmException) {
            Log.e(TAG, "Failed to get SHA-256 signature", e)
            throw IllegalStateException("Failed to get SHA-256 signature", e)
        }

        // A SHA-256 digest is always 32 bytes, so the challenge is also 43 characters.
        return Base64.encodeToString(digestBytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }

    companion object {
        private const val TAG = "AlgorithmHelper"
    }
}
