/*
 * Builds the plugin's collaborators: the auth config, the session manager with its notification
 * handler, and the management state provider. The plugin takes a ComponentFactory through its
 * internal constructor and falls back to the companion's factory when none is given. The default
 * factory's management state provider gets a lambda that reads the session manager's current
 * account and turns it into AccountInfo, or null. By default the coroutine scope is null and the
 * delay function is kotlinx delay, and an implementation can override both.
 */
package com.fendator.capacitor.plugin.intuneMsal

import android.content.Context
import app.auth.AuthConfigFile
import app.auth.MamNotificationReceiver
import app.auth.MsalLogger
import coroutines.PluginScope
import kotlinx.coroutines.delay
import management.AccountInfo
import management.DefaultManagementStateProvider
import management.ManagementStateProvider

interface ComponentFactory {
    fun createAuthConfig(context: Context): AuthConfigFile

    fun createSessionManager(
        context: Context,
        logger: MsalLogger,
        authConfig: AuthConfigFile,
        notificationHandler: MamNotificationReceiver,
    ): IntuneMsalManager

    fun createNotificationHandler(logger: MsalLogger): MamNotificationReceiver

    /**
     * The plugin passes this value straight to launchWithScope for every coroutine it starts.
     */
    fun getCoroutineScope(): PluginScope? = null

    fun createManagementStateProvider(sessionManager: IntuneMsalManager): ManagementStateProvider

    /**
     * The plugin uses this only for the management-state retry wait, and the argument is in
     * milliseconds, so an override can shorten or skip the real wait.
     */
    fun getDelayFunction(): suspend (Long) -> Unit = { delay(it) }

    companion object {
        val factory: ComponentFactory =
            object : ComponentFactory {
                override fun createAuthConfig(context: Context): AuthConfigFile {
                    return AuthConfigFile(context)
                }

                override fun createSessionManager(
                    context: Context,
                    logger: MsalLogger,
                    authConfig: AuthConfigFile,
                    notificationHandler: MamNotificationReceiver,
                ): IntuneMsalManager {
                    return IntuneMsalManager(
                        context = context,
                        logger = logger,
                        authConfig = authConfig,
                        notificationHandler = notificationHandler,
                    )
                }

                override fun createNotificationHandler(logger: MsalLogger): MamNotificationReceiver {
                    return MamNotificationReceiver(logger)
                }

                override fun createManagementStateProvider(sessionManager: IntuneMsalManager): ManagementStateProvider {
                    // The account is read when the provider invokes this lambda, not when the
                    // provider is built, so later sign-in or sign-out changes are seen.
                    val resolveManagedAccount = { accountInfo(sessionManager) }
                    return DefaultManagementStateProvider(resolveManagedAccount)
                }

                // Maps the current account to its username and id, and returns null when no
                // account is set.
                private fun accountInfo(sessionManager: IntuneMsalManager): AccountInfo? {
                    val account = sessionManager.getCurrentAccount()
                    return if (account != null) {
                        AccountInfo(account.username, account.id)
                    } else {
                        null
                    }
                }
            }
    }
}
