/*
 * Tests the key-value store plugin through AppHost calls, plus the offline resource manager that
 * saves download values as files under filesDir/offline, encrypted when secure is set. kv returns
 * data.value from the reply, and put wraps downloadResource, which returns the value actually
 * stored, which can differ from the one passed. Downloads come from a MockWebServer whose enqueued
 * responses are used in order, one per serve call. The last test also checks AesGcmCipher
 * directly: decrypting with a different key, or a modified file, fails.
 */
package com.fendator.capacitor.plugin.kvStore

import app.common.Outcome
import app.crypto.AesGcmCipher
import host.AppHost
import java.io.File
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.runBlocking
import offline.DefaultOfflineResourceManager
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OfflineStoreTest {
    private val host by lazy { AppHost() }
    private val server = MockWebServer()
    private val manager by lazy { DefaultOfflineResourceManager.create(host.activity.bridge) }
    private val offlineDir get() = File(host.activity.filesDir, "offline")
    /**
     * One hour ahead, an expiry that stays valid for the whole test.
     */
    private val later = System.currentTimeMillis() + 3_600_000

    @After fun tearDown() = server.shutdown()

    /**
     * Gives JSONObject.NULL when the stored value is null, and Kotlin null when the reply has no
     * data object or no value key.
     */
    private fun kv(method: String, vararg o: Pair<String, Any>): Any? =
        host.call("FendatorKVStore", method, JSONObject(mapOf(*o)))!!.optJSONObject("data")?.opt("value")

    private fun put(key: String, value: String, vararg o: Pair<String, Any>) =
        kv("downloadResource", "key" to key, "value" to value, *o)

    /**
     * Enqueued responses are served in order whatever the path, so the path only shapes the URL
     * and, through it, the stored file name.
     */
    private fun serve(body: String, path: String = "/files/doc.pdf"): String {
        server.enqueue(MockResponse().setBody(body))
        return server.url(path).toString()
    }

    @Test fun storesReadsAndCountsValues() {
        assertEquals("v1", put("a/1", "v1", "overwrite" to false))
        assertEquals("v1", kv("getValue", "key" to "a/1"))
        // overwrite=false keeps the existing value and returns it instead of v2.
        assertEquals("v1", put("a/1", "v2", "overwrite" to false))
        assertEquals("v3", put("a/1", "v3", "overwrite" to true))
        assertEquals("v3", kv("getValue", "key" to "a/1"))
        put("a/2", "x", "expiry" to later)
        // An already expired entry reads as null and does not block a later non-overwriting put.
        put("a/old", "x", "expiry" to System.currentTimeMillis() - 1000)
        assertEquals(JSONObject.NULL, kv("getValue", "key" to "a/old"))
        assertEquals("new", put("a/old", "new", "overwrite" to false))
        put("b/1", "x")
        put("ab", "x")
        // Counting is by literal key prefix: a/1, a/2 and a/old match a/, while ab and b/1 do not,
        // and an underscore is no wildcard. After clearAll, the empty prefix counts nothing.
        assertEquals(3, kv("getCount", "key" to "a/"))
        assertEquals(0, kv("getCount", "key" to "a_"))
        assertTrue(host.call("FendatorKVStore", "clearAll")!!.getBoolean("success"))
        assertEquals(0, kv("getCount", "key" to ""))
        assertEquals(JSONObject.NULL, kv("getValue", "key" to "a/1"))
    }

    @Test fun downloadsPlainAndSecure() {
        val url = serve("plain body")
        // The returned path is both the stored value and a file inside offlineDir named after the
        // URL's last path segment.
        val path = put("p", url, "download" to true) as String
        assertEquals(path, kv("getValue", "key" to "p"))
        assertTrue(path.startsWith(offlineDir.path) && path.endsWith("/doc.pdf"))
        assertEquals("plain body", File(path).readText())

        val secureUrl = serve("secret body", "/s/pic.png")
        // A secure download adds _encrypted before the extension and stores bytes that differ from
        // the body; getDecryptedData turns them back into the original text.
        val secure = put("s", secureUrl, "download" to true, "secure" to true) as String
        assertTrue(secure.endsWith("/pic_encrypted.png") && manager.isEncrypted(secureUrl))
        assertNotEquals("secret body", File(secure).readText())
        assertEquals("secret body", String(manager.getDecryptedData(secure)!!))
    }

    @Test fun removesValuesWithAndWithoutResource() {
        val a = put("a", serve("A", "/a.txt"), "download" to true) as String
        val b = put("b", serve("B", "/b.txt"), "download" to true) as String
        // clearResource deletes the downloaded file. Removing without it leaves the file on disk,
        // but both keys read as null afterwards.
        assertEquals(true, kv("removeValue", "key" to "a", "clearResource" to true))
        assertEquals(true, kv("removeValue", "key" to "b"))
        assertFalse(File(a).exists())
        assertTrue(File(b).exists())
        assertEquals(JSONObject.NULL, kv("getValue", "key" to "a"))
        assertEquals(JSONObject.NULL, kv("getValue", "key" to "b"))
    }

    @Test fun failedDownloadKeepsUrl() {
        server.enqueue(MockResponse().setResponseCode(404))
        val missing = server.url("/missing.pdf").toString()
        // A 404 and an unreachable server both store the original URL as the value and leave no
        // file under offlineDir.
        assertEquals(missing, put("m", missing, "download" to true))
        val down = server.url("/down.pdf").toString()
        server.shutdown()
        assertEquals(down, put("d", down, "download" to true))
        assertEquals(down, kv("getValue", "key" to "d"))
        assertTrue(offlineDir.walk().none { it.isFile })
    }

    @Test fun downloadOverwriteRule() {
        val url = serve("first")
        val path = put("k", url, "download" to true) as String
        serve("second")
        // With overwrite=false the existing file is reused without a second request, as
        // requestCount 1 shows; overwrite=true fetches again into the same path.
        assertEquals(path, put("k", url, "download" to true, "overwrite" to false))
        assertEquals("first", File(path).readText())
        assertEquals(1, server.requestCount)
        assertEquals(path, put("k", url, "download" to true, "overwrite" to true))
        assertEquals("second", File(path).readText())
    }

    @Test fun cipherRejectsWrongKeyAndAlteredFile() {
        val cipher = AesGcmCipher(SecretKeySpec(ByteArray(32), "AES"))
        val data = (runBlocking { cipher.encrypt("hello".toByteArray()) } as Outcome.Success).value
        assertEquals("hello", String((runBlocking { cipher.decrypt(data) } as Outcome.Success).value))
        // A second key that differs from the first, so decryption must throw.
        val other = AesGcmCipher(SecretKeySpec(ByteArray(32) { 1 }, "AES"))
        assertThrows(Exception::class.java) { runBlocking { other.decrypt(data) } }

        val path = put("s", serve("secret"), "download" to true, "secure" to true) as String
        // Incrementing the last byte alters the stored file, so decryption fails and
        // getDecryptedData returns null instead of throwing.
        val bytes = File(path).readBytes().also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() }
        File(path).writeBytes(bytes)
        assertNull(manager.getDecryptedData(path))
    }
}
