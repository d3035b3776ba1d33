/*
 * Hashes bytes either as Base64 text of a SHA-1 digest or as lowercase hex of a SHA-256 digest.
 */
package app.hash

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Base64

object Hashing {

    @Throws(NoSuchAlgorithmException::class)
    fun sha1Base64(input: ByteArray): String {
        val bytes = MessageDigest.getInstance("SHA-1").digest(input)
        return Base64.getEncoder().encodeToString(bytes)
    }

    fun hashString(input: String, separator: String = ""): String {
        // Kotlin's toByteArray encodes the string as UTF-8 before hashing.
        return hashBytes(input.toByteArray(), separator)
    }

    fun hashBytes(input: ByteArray, separator: String): String {
        // Each of the 32 digest bytes becomes two hex digits, including negative bytes, so an
        // empty separator yields 64 characters.
        return MessageDigest
            .getInstance("SHA-256")
            .digest(input)
            .joinToString(separator) { "%02x".format(it) }
    }
}
