/*
 * Checks InsecureNonceChaCha20 against reference ciphers. With a 12-byte nonce it must match the
 * JDK's ChaCha20, and with a 24-byte nonce it must match InsecureNonceXChaCha20. In both cases
 * decryption must restore the plaintext. Nonces of the wrong length and a 16-byte key must be
 * refused.
 */
package com.google.crypto.tink.aead.internal

import java.security.InvalidKeyException
import javax.crypto.Cipher
import javax.crypto.spec.ChaCha20ParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class InsecureNonceChaCha20Test {
    private val key = ByteArray(32) { (it * 7 + 3).toByte() }
    /**
     * 150 bytes span three 64-byte ChaCha blocks, so the keystream has to advance across block
     * boundaries.
     */
    private val plaintext = ByteArray(150) { it.toByte() }

    @Test
    fun chaCha20MatchesTheJdk() {
        val nonce = ByteArray(12) { (100 + it).toByte() }
        val cipher = InsecureNonceChaCha20(key, 1, 0)
        assertEquals(12, cipher.nonceSizeInBytes())
        // The JDK reference starts at block counter 1, so its output matches only if this cipher's
        // keystream also starts at block 1.
        val jdk = Cipher.getInstance("ChaCha20", "SunJCE").apply {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "ChaCha20"), ChaCha20ParameterSpec(nonce, 1))
        }
        val encrypted = cipher.encrypt(nonce, plaintext)
        assertArrayEquals(jdk.doFinal(plaintext), encrypted)
        assertArrayEquals(plaintext, cipher.decrypt(nonce, encrypted))
    }

    @Test
    fun xChaCha20MatchesTink() {
        val nonce = ByteArray(24) { (200 - it).toByte() }
        // With a nonzero third argument (5 here, 1 below) the cipher expects a 24-byte nonce; with
        // 0 it expects 12.
        val cipher = InsecureNonceChaCha20(key, 0, 5)
        assertEquals(24, cipher.nonceSizeInBytes())
        val encrypted = cipher.encrypt(nonce, plaintext)
        assertArrayEquals(InsecureNonceXChaCha20(key, 0).encrypt(nonce, plaintext), encrypted)
        assertArrayEquals(plaintext, cipher.decrypt(nonce, encrypted))
    }

    @Test
    fun refusesWrongNoncesAndKeys() {
        assertThrows(Exception::class.java) { InsecureNonceChaCha20(key, 0, 0).encrypt(ByteArray(24), plaintext) }
        assertThrows(Exception::class.java) { InsecureNonceChaCha20(key, 0, 1).encrypt(ByteArray(12), plaintext) }
        // The short key is refused by the constructor itself, before any encryption.
        assertThrows(InvalidKeyException::class.java) { InsecureNonceChaCha20(ByteArray(16), 0, 0) }
    }
}
