package offline

import okhttp3.OkHttpClient

/**
 * Keeps copies of online resources in the app's files, so they can be shown offline.
 */
interface OfflineResourceManager {
    /** Whether a downloaded copy of [url] is on disk. */
    fun hasLocalFile(url: String): Boolean

    /** Where the downloaded copy of [url] is, or would be. */
    fun getLocalPath(url: String): String

    /** Whether the copy of [url] was stored encrypted. */
    fun isEncrypted(url: String): Boolean

    /** The decrypted content of the encrypted file at [path], or null when it can't be read. */
    fun getDecryptedData(path: String): ByteArray?

    /** Deletes the file that the offline store's value for [key] points to. */
    suspend fun remove(key: String)

    /** Downloads [url] and gives back the local path, or [url] itself when the fetch fails. */
    suspend fun download(key: String, url: String, overwrite: Boolean, secure: Boolean, client: OkHttpClient): String
}
