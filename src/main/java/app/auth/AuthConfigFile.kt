/*
 * Builds an MSAL JSON configuration for single-account sign-in in one tenant from a client id and
 * tenant id, writes it to the app's private files directory, and lets callers check for, locate or
 * remove that single file.
 */
package app.auth

import android.content.Context
import android.net.Uri
import java.io.File
import app.core.AppIdentity
import org.json.JSONArray
import org.json.JSONObject

class AuthConfigFile(private val context: Context) {
    fun writeConfig(clientId: String, tenantId: String): File {
        // Uri.encode escapes every character of the hash except letters, digits and a few
        // unreserved marks, so the hash stays one path segment of the URI.
        val redirectUri = "msauth://${context.packageName}/${Uri.encode(AppIdentity.signatureHash())}"
        val config = JSONObject().apply {
            put("client_id", clientId)
            put("redirect_uri", redirectUri)
            put("authorization_user_agent", "DEFAULT")
            put("account_mode", "SINGLE")
            put("broker_redirect_uri_registered", true)
            put("authorities", JSONArray().apply {
                put(
                    JSONObject().apply {
                        put("type", "AAD")
                        put("audience", JSONObject().apply {
                            put("type", "AzureADMyOrg")
                            put("tenant_id", tenantId)
                        })
                    }
                )
            })
        }
        // writeText replaces any earlier file in full, and toString(2) indents the JSON by two
        // spaces.
        configFile().writeText(config.toString(2))

        return configFile()
    }

    fun deleteConfig(): Boolean {
        // A missing file counts as success, so repeated calls return true; false means only that
        // delete failed.
        return if (configFile().exists()) {
            configFile().delete()
        } else {
            true
        }
    }

    fun configExists(): Boolean {
        return configFile().exists()
    }

    fun configFile(): File {
        return File(context.filesDir, "auth_config.json")
    }
}
