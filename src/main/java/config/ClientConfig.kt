/*
 * Holds the MSAL configuration string, which stays empty until App.onCreate sets it.
 */
package config

/**
 * The MSAL client configuration, set at start from the string resource msal_config.
 */
object ClientConfig {
    var msalConfig: String = ""
}
