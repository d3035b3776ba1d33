/*
 * Downloads resources into app-private storage, optionally AES-GCM encrypted, and reports where a
 * URL's copy lives. Every path is derived from the URL alone, so the query methods recompute the
 * folder and name on each call and prefer the encrypted name when both files exist. The cipher's
 * key sits in a file that the companion creates on first use, and the OfflineStore is consulted
 * only by remove.
 */
package offline

import android.content.Context
import android.net.Uri
import app.common.Outcome
import app.crypto.AesGcmCipher
import app.crypto.EncryptedData
import app.hash.Hashing
import com.getcapacitor.Bridge
import files.DefaultFileCreator
import files.FileCreator
import java.io.File
import java.io.IOException
import java.security.SecureRandom
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Keeps each resource at filesDir/offline/<hash of the URL>/<file name of the URL>; an encrypted
 * copy is named <name>_encrypted.<ext> and holds the nonce, then the ciphertext.
 */
class DefaultOfflineResourceManager(
    private val context: Context,
    private val fileCreator: FileCreator,
    private val store: OfflineStore?,
) : OfflineResourceManager {

    /**
     * Lazy, so the key file is first read or created when something is encrypted or decrypted, not
     * at construction.
     */
    private val cipher by lazy { AesGcmCipher(SecretKeySpec(secretKey(context), "AES")) }

    private val offlineDir: File get() = File(context.filesDir, FOLDER)

    override fun hasLocalFile(url: String): Boolean = localFile(url).isFile

    override fun getLocalPath(url: String): String = localFile(url).path

    override fun isEncrypted(url: String): Boolean = encryptedFile(url).isFile

    /**
     * Any failure, including a decrypt result that isn't Success and so fails the cast, gives
     * null; runBlocking holds the calling thread until decryption ends.
     */
    override fun getDecryptedData(path: String): ByteArray? = try {
        val bytes = fileCreator.createFile(path).readBytes()
        // Splits the layout that download writes: the first NONCE_SIZE bytes are the nonce and the
        // rest is ciphertext; a shorter file makes copyOfRange throw, which also ends in null.
        val data = EncryptedData(bytes.copyOfRange(0, NONCE_SIZE), bytes.copyOfRange(NONCE_SIZE, bytes.size))
        (runBlocking { cipher.decrypt(data) } as Outcome.Success).value
    } catch (e: Exception) {
        null
    }

    override suspend fun remove(key: String) {
        // With no store, or no unexpired value for the key, nothing is deleted; the store's row is
        // left as it is.
        val path = store?.getValue(key) ?: return
        withContext(Dispatchers.IO) { File(path).delete() }
    }

    override suspend fun download(key: String, url: String, overwrite: Boolean, secure: Boolean, client: OkHttpClient): String {
        if (!overwrite && hasLocalFile(url)) return getLocalPath(url)
        return try {
            withContext(Dispatchers.IO) {
                val body = client.newCall(Request.Builder().url(url).build()).execute().use {
                    // A non-2xx status becomes an exception, so it falls back the same way as a
                    // network error.
                    if (!it.isSuccessful) throw IOException("HTTP ${it.code}")
                    it.body!!.bytes()
                }
                val file = if (secure) encryptedFile(url) else plainFile(url)
                val bytes = if (secure) {
                    val data = (cipher.encrypt(body) as Outcome.Success).value
                    data.nonce + data.ciphertext
                } else body
                fileCreator.write(bytes, file.parentFile!!, file.name)
                // Only one copy of a resource is kept.
                (if (secure) plainFile(url) else encryptedFile(url)).delete()
                file.path
            }
        } catch (e: Exception) {
            // Any failure, whether HTTP, I/O, write or encryption, returns url itself rather than
            // a path.
            url
        }
    }

    /**
     * When neither copy exists this still gives the plain path, which is why getLocalPath can name
     * a file not yet on disk.
     */
    private fun localFile(url: String): File = encryptedFile(url).takeIf { it.isFile } ?: plainFile(url)

    private fun folder(url: String): File = File(offlineDir, Hashing.hashString(url))

    private fun fileName(url: String): String = Uri.parse(url).lastPathSegment.orEmpty()

    private fun plainFile(url: String): File = File(folder(url), fileName(url))

    private fun encryptedFile(url: String): File {
        val name = fileName(url)
        val extension = UrlUtils.getFileExtension(url)
        val encryptedName =
            if (extension.isEmpty()) "${name}_encrypted" else "${name.removeSuffix(".$extension")}_encrypted.$extension"
        return File(folder(url), encryptedName)
    }

    companion object {
        private const val FOLDER = "offline"
        private const val KEY_FILE = "offline_resources.key"
        private const val NONCE_SIZE = 12

        fun create(bridge: Bridge, fileCreator: FileCreator = DefaultFileCreator()): DefaultOfflineResourceManager {
            val context = bridge.activity.applicationContext
            return DefaultOfflineResourceManager(context, fileCreator, OfflineStore.create(context))
        }

        /** The 256-bit AES key, made on first use and kept in the app's no-backup files. */
        @Synchronized
        private fun secretKey(context: Context): ByteArray {
            val file = File(context.noBackupFilesDir, KEY_FILE)
            // Synchronized on the companion, so two managers using the key for the first time
            // can't write two different keys; later calls only read the file.
            if (!file.isFile) file.writeBytes(ByteArray(32).also { SecureRandom().nextBytes(it) })
            return file.readBytes()
        }
    }
}
