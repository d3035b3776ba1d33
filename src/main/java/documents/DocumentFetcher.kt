/*
 * Downloads a whole document into memory with the given OkHttp client and picks a file name for
 * it. All work runs on Dispatchers.IO, so callers can suspend on any thread.
 */
package documents

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

object DocumentFetcher {
    class Result(val bytes: ByteArray, val fileName: String)

    /**
     * Fetches [url] off the main thread. The file name comes from Content-Disposition, else the
     * URL's last path segment. Null on any failure or a non-2xx answer.
     */
    suspend fun fetch(url: String, client: OkHttpClient): Result? = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder().url(url).build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@withContext null
                val fileName = response.header("Content-Disposition")
                    ?.let { Regex("filename=\"?([^\";]+)").find(it)?.groupValues?.get(1) }
                    ?: request.url.pathSegments.last()
                // The whole body is read into memory before use closes the response.
                Result(response.body!!.bytes(), fileName)
            }
        } catch (e: Exception) {
            // Any exception, including a malformed URL rejected by Request.Builder.url, gives null
            // just as a non-2xx answer does.
            null
        }
    }
}
