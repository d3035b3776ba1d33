package app.crypto

/** What AES-GCM encryption gives: the nonce and the ciphertext with its tag. */
class EncryptedData(val nonce: ByteArray, val ciphertext: ByteArray)
