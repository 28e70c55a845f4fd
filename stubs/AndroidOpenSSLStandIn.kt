/*
 * STAND-IN for the device's "AndroidOpenSSL" crypto provider, which the JVM does not have. It
 * offers the one cipher the old token storage used, AES/CBC/PKCS5Padding, and hands every call on
 * to the JDK's own AES.
 */
package com.gallerio.stubs

import java.security.AlgorithmParameters
import java.security.Key
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.spec.AlgorithmParameterSpec
import javax.crypto.Cipher
import javax.crypto.CipherSpi

/**
 * Registers, under the device provider's name, a provider with a single Cipher service that wraps
 * a new SunJCE AES/CBC/PKCS5Padding cipher for each instance, whereas the real AndroidOpenSSL
 * offers many algorithms; install() adds it at most once.
 */
class AndroidOpenSSLStandIn : Provider("AndroidOpenSSL", "1.0", "Stand-in for the device's AndroidOpenSSL provider") {
    init {
        putService(object : Service(this, "Cipher", "AES/CBC/PKCS5Padding", AesCbc::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?) = AesCbc()
        })
    }

    class AesCbc : CipherSpi() {
        private val jdk = Cipher.getInstance("AES/CBC/PKCS5Padding", "SunJCE")

        override fun engineSetMode(mode: String) = Unit
        override fun engineSetPadding(padding: String) = Unit
        override fun engineGetBlockSize() = jdk.blockSize
        override fun engineGetOutputSize(inputLen: Int) = jdk.getOutputSize(inputLen)
        override fun engineGetIV(): ByteArray? = jdk.iv
        override fun engineGetParameters(): AlgorithmParameters? = jdk.parameters
        override fun engineInit(opmode: Int, key: Key, random: SecureRandom?) = jdk.init(opmode, key, random)
        override fun engineInit(opmode: Int, key: Key, params: AlgorithmParameterSpec?, random: SecureRandom?) =
            jdk.init(opmode, key, params, random)
        override fun engineInit(opmode: Int, key: Key, params: AlgorithmParameters?, random: SecureRandom?) =
            jdk.init(opmode, key, params, random)
        override fun engineUpdate(input: ByteArray, offset: Int, len: Int): ByteArray? = jdk.update(input, offset, len)
        override fun engineUpdate(input: ByteArray, offset: Int, len: Int, output: ByteArray, outputOffset: Int) =
            jdk.update(input, offset, len, output, outputOffset)
        override fun engineDoFinal(input: ByteArray?, offset: Int, len: Int): ByteArray = jdk.doFinal(input, offset, len)
        override fun engineDoFinal(input: ByteArray?, offset: Int, len: Int, output: ByteArray, outputOffset: Int) =
            jdk.doFinal(input, offset, len, output, outputOffset)
    }

    companion object {
        fun install() {
            if (Security.getProvider("AndroidOpenSSL") == null) Security.addProvider(AndroidOpenSSLStandIn())
        }
    }
}
