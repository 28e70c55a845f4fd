/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding. The output is Base64 text
 * containing the IV followed by the ciphertext. The secondary constructor derives the key from a
 * package name and a unique id. normalizeKey forces every key to 16 bytes. encrypt and decrypt
 * both re-initialise the same Cipher instance on every call.
 */
package com.gallerio.internal

import androidx.annotation.VisibleForTesting
import android.util.Base64
import java.security.InvalidKeyException
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.text.Charsets

/**
 * Minimal AES encryption utility class.
 */
@OpenForTesting
class Encryption @VisibleForTesting constructor(provider: String, privateKey: ByteArray) {

    companion object {
        private val charset = Charsets.UTF_8

        internal fun deriveKey(packageName: String, uniqueId: String): ByteArray {
            val bytes = uniqueId.toByteArray(charset)
            val md5 = MessageDigest.getInstance("MD5")
            val passwordBytes = md5.digest(packageName.toByteArray(charset))
            // Each byte of uniqueId is XORed with the byte at the same index in the 16-byte MD5
            // digest of packageName.
            val newPasswordBytes = bytes.withIndex().map { (i, byte) ->
                (byte.toInt() xor passwordBytes[i].toInt()).toByte()
            }
            return normalizeKey(newPasswordBytes.toByteArray())
        }

        internal fun normalizeKey(key: ByteArray): ByteArray {
            val keySize = 16
            // For example, a 10-byte key gets six bytes of value 1 appended, and a 20-byte key
            // keeps only its first 16 bytes.
            return if (key.size == keySize) {
                key
            } else if (key.size < keySize) {
                val fillerCount = keySize - key.size
                val filler = ByteArray(fillerCount) { 1 }
                key + filler
            } else {
                key.copyOfRange(0, keySize)
            }
        }
    }

    private val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", provider)
    private val secretKey = makeKey(privateKey)

    constructor(packageName: String, uniqueId: String) : this(
        provider = "AndroidOpenSSL",
        privateKey = deriveKey(packageName, uniqueId)
    )

    @Throws(InvalidKeyException::class)
    fun encrypt(plainText: String): String {
        cipher.init(Cipher.ENCRYPT_MODE, secretKey)
        val bytes = plainText.toByteArray(charset)
        val encryptedBytes = cipher.doFinal(bytes)
        // No IV is passed to init, so the cipher supplies its own. It is read back here so it can
        // be stored in front of the ciphertext.
        val iv = cipher.iv
        val result = ByteArray(iv.size + encryptedBytes.size)

        System.arraycopy(iv, 0, result, 0, iv.size)
        System.arraycopy(encryptedBytes, 0, result, iv.size, encryptedBytes.size)

        // For example, a 5-byte plaintext pads to 16 bytes. Adding the 16-byte IV gives 32 bytes,
        // which encode to 44 Base64 characters.
        return Base64.encodeToString(result, Base64.NO_WRAP)
    }

    fun decrypt(encrypted: String): String {
        val encryptedBytes = encrypted.toByteArray(charset)
        val decodedBytes = Base64.decode(encryptedBytes, Base64.NO_WRAP)
        // The first 16 decoded bytes are the IV that encrypt wrote. Only the bytes after them are
        // decrypted.
        cipher.init(Cipher.DECRYPT_MODE, secretKey, IvParameterSpec(decodedBytes, 0, 16))

        val result = cipher.doFinal(decodedBytes, 16, decodedBytes.size - 16)
        return String(result, charset)
    }

    private fun makeKey(privateKey: ByteArray): SecretKeySpec {
        val normalizedKey = normalizeKey(privateKey)
        return SecretKeySpec(normalizedKey, "AES")
    }
}
