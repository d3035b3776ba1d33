/*
 * Derives the app's identity from a Base64 SHA-1 of its signing certificate. It needs
 * App.instance, which App.onCreate sets, and it throws whenever ApkContent.signature throws.
 */
package app.core

import app.hash.Hashing
import com.fendator.capacitor.app.App
import com.fendator.capacitor.plugin.system.ApkContent

object AppIdentity {
    /** Base64 SHA-1 of the app's signing certificate. */
    fun signatureHash(): String =
        Hashing.sha1Base64(ApkContent.create(App.instance).signature().toByteArray())
}
