/*
 * Encrypts and decrypts byte arrays with AES-GCM under one fixed key, on an IO dispatcher. Each
 * encryption draws a fresh random 12-byte nonce and returns it with the ciphertext, and decryption
 * needs that same nonce.
 */
package app.crypto

import java.security.SecureRandom
import java.security.spec.AlgorithmParameterSpec
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.common.Outcome

class AesGcmCipher(
    private val key: SecretKey,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) {
    suspend fun encrypt(plaintext: ByteArray): Outcome<EncryptedData> = withContext(ioDispatcher) {
        val nonce = generateNonce()
        val cipher = createCipher()

        cipher.init(Cipher.ENCRYPT_MODE, key, gcmSpec(nonce))
        // doFinal appends the 128-bit authentication tag, so the ciphertext is 16 bytes longer
        // than the plaintext; for example, 5 bytes become 21.
        Outcome.Success(EncryptedData(nonce = nonce, ciphertext = cipher.doFinal(plaintext)))
    }

    suspend fun decrypt(data: EncryptedData): Outcome<ByteArray> = withContext(ioDispatcher) {
        val cipher = createCipher()

        cipher.init(Cipher.DECRYPT_MODE, key, gcmSpec(data.nonce))
        // If any byte or the nonce was changed, doFinal throws because the tag does not verify,
        // and that exception leaves decrypt unwrapped.
        Outcome.Success(cipher.doFinal(data.ciphertext))
    }

    private fun createCipher(): Cipher {
        return Cipher.getInstance("AES/GCM/NoPadding")
    }

    private fun generateNonce(): ByteArray {
        return ByteArray(12).also { random.nextBytes(it) }
    }

    private fun gcmSpec(nonce: ByteArray): AlgorithmParameterSpec {
        return GCMParameterSpec(128, nonce)
    }

    companion object {
        private val random = SecureRandom()
    }
}
