/*
 * Capacitor plugin that gives JavaScript MSAL sign-in, sign-out and the Intune management state.
 * initiateMsalSignIn writes the client and tenant into the auth config, reinitialises the session
 * manager and resolves the call at once. Sign-in then continues silently or interactively, and the
 * outcome arrives later as an onSignInSuccessful, onSignInError or onSignInCancelled event. After
 * a token is acquired, a coroutine waits for MAM enrollment, and the resulting state decides
 * between emitting the token and a denial that signs the session out. The config, session manager
 * and provider are created lazily from the component factory on first use.
 */
package com.fendator.capacitor.plugin.intuneMsal

import app.auth.AuthConfigFile
import callback.MsalAuthCallback
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.microsoft.identity.client.IAccount
import com.fendator.capacitor.plugin.FendatorPlugin
import config.ClientConfig
import coroutines.launchWithScope
import java.io.IOException
import kotlinx.coroutines.CancellationException
import management.ManagementStateProvider
import management.ManagementStatus
import org.json.JSONException

@CapacitorPlugin(name = "FendatorIntuneMsal")
class FendatorIntuneMsal internal constructor(
    private val componentFactory: ComponentFactory = ComponentFactory.factory
) : FendatorPlugin() {
    private val authConfig: AuthConfigFile by lazy {
        componentFactory.createAuthConfig(context)
    }

    /**
     * The session manager and its notification handler are built together on first access, and
     * every later access reuses the same instance.
     */
    private val sessionManager: IntuneMsalManager by lazy {
        componentFactory.createSessionManager(
            context = context,
            logger = app.logger,
            authConfig = authConfig,
            notificationHandler = componentFactory.createNotificationHandler(logger = app.logger),
        )
    }

    /**
     * Touching this also builds the session manager and the auth config if they do not exist yet.
     */
    private val managementStateProvider: ManagementStateProvider by lazy {
        componentFactory.createManagementStateProvider(sessionManager)
    }

    private companion object {
        const val SIGN_IN_TAG = "SIGN_IN"

        const val MNG_STATE_TAG = "MANAGEMENT_STATE"

        const val MANAGEMENT_STATE_RETRY_DELAY_MS = 2_000L
    }

    /**
     * Tries to get a token without UI for a known account. Both cancel and error fall back to
     * interactiveSignIn, whose own callbacks report to JS and do not retry again.
     */
    private fun acquireTokenSilently(account: IAccount) {
        val callback =
            createAuthCallback(
                onCancel = {
                    app.logger.logInfo("Silent auth canceled by user. Attempting interactive sign-in.")
                    interactiveSignIn()
                },
                onError = {
                    app.logger.logError("Silent auth failed. Attempting interactive sign-in.")
                    interactiveSignIn()
                },
            )
        sessionManager.acquireTokenSilently(
            account = account,
            callback = callback,
        )
    }

    /**
     * Runs after a token arrives. It waits for the enrollment state, applies policy identity if
     * needed, and then either emits the token or reports the denial and resets the session.
     */
    private fun awaitEnrollmentAndCompleteSignIn(
        account: IAccount,
        token: String,
    ) {
        launchWithScope(componentFactory.getCoroutineScope()) {
            try {
                // Policy identity is only re-applied for enrolled accounts.
                val state = sessionManager.ensureMamEnrollment(account)
                // This runs before any event is sent, so the policy identity is already applied
                // when JS receives the access token.
                enforceManagedPolicyIfNeeded(account, state)
                when (val result = state.toEnrollmentResult()) {
                    EnrollmentResult.Success -> {
                        app.logger.logInfo("$SIGN_IN_TAG enrollment settled ($state); completing sign-in.", true)
                        val payload = JSObject().put("accessToken", token)
                        notifyListeners("onSignInSuccessful", payload)
                    }

                    is EnrollmentResult.Denied -> {
                        app.logger.logError("$SIGN_IN_TAG enrollment denied sign-in ($state): ${result.message}")
                        val payload = JSObject().put("message", result.message)
                        notifyListeners("onSignInError", payload)
                        app.logger.logInfo("$SIGN_IN_TAG resetting session after denied enrollment ($state).", true)
                        // The session is reset only on denial; success keeps the account stored by
                        // the success callback.
                        sessionManager.signOut()
                    }
                }
            } catch (ex: CancellationException) {
                app.logger.logError("$SIGN_IN_TAG enrollment await cancelled", ex)
                // Cancellation is rethrown so the coroutine ends as cancelled, and no event
                // reaches JS in this case.
                throw ex
            } catch (ex: Exception) {
                app.logger.logError("$SIGN_IN_TAG enrollment await failed", ex)
                // Uses the same message that a FailedState denial gives, but this path does not
                // sign the session out.
                val payload = JSObject().put("message", "Could not complete Intune enrollment.")
                notifyListeners("onSignInError", payload)
            }
        }
    }

    /**
     * Every success stores the account and starts the enrollment wait. Only the cancel and error
     * handling differs between the silent and interactive paths.
     */
    private fun createAuthCallback(
        onCancel: () -> Unit,
        onError: (String) -> Unit,
    ): MsalAuthCallback =
        MsalAuthCallback(
            logger = app.logger,
            onSuccess = { (account, accessToken) ->
                sessionManager.setCurrentAccount(account)
                awaitEnrollmentAndCompleteSignIn(account, accessToken)
            },
            onCancel = onCancel,
            onError = onError,
        )

    private fun enforceManagedPolicyIfNeeded(
        account: IAccount,
        state: EnrollmentState,
    ) {
        // Needs the current activity, which is taken from the plugin at the moment this runs.
        if (state is EnrollmentState.EnrolledState) {
            sessionManager.applyMamPolicyIdentity(
                activity = activity,
                account = account,
            )
        }
    }

    /**
     * Opens the MSAL sign-in UI from the current activity. Cancel and error are reported as
     * listener events, not through a PluginCall, because initiateMsalSignIn has already resolved
     * its call.
     */
    private fun interactiveSignIn() {
        val callback =
            createAuthCallback(
                onCancel = {
                    app.logger.logInfo("Interactive auth canceled by user.")
                    val doneObject = JSObject().put("cancelled", true)
                    notifyListeners("onSignInCancelled", doneObject)
                },
                onError = { message ->
                    app.logger.logError("Interactive auth failed.")
                    val errorObject = JSObject().put("message", message)
                    notifyListeners("onSignInError", errorObject)
                },
            )

        sessionManager.signIn(
            activity = activity,
            callback = callback,
        )
    }

    @Suppress("unused")
    @PluginMethod
    fun getManagementState(call: PluginCall) {
        launchWithScope(componentFactory.getCoroutineScope()) {
            try {
                var state = managementStateProvider.currentState(activity)
                // Only an unmanaged state that also sets shouldRetry is queried again. For
                // example, UNMANAGED with shouldRetry waits 2,000 ms and then queries once more,
                // and that second state is resolved whatever it is.
                if (state.status == ManagementStatus.UNMANAGED && state.shouldRetry) {
                    // One bounded retry after a short delay.
                    componentFactory.getDelayFunction()(MANAGEMENT_STATE_RETRY_DELAY_MS)
                    state = managementStateProvider.currentState(activity)
                }
                call.resolve(state.payload)
            } catch (ex: CancellationException) {
                app.logger.logError("$MNG_STATE_TAG CancellationException", ex)
                // Rethrown so cancellation propagates; every other exception rejects the call.
                throw ex
            } catch (ex: Exception) {
                app.logger.logError("$MNG_STATE_TAG Rejecting, Exception", ex)
                call.reject("Failed to detect management state", ex)
            }
        }
    }

    @Suppress("unused")
    @PluginMethod
    @Throws(IOException::class, JSONException::class)
    fun initiateMsalSignIn(call: PluginCall) {
        val clientId = call.getString("clientId")
        val tenantId = call.getString("tenantId")
        // A blank value is rejected the same way as a missing one, before any config is written.
        if (clientId.isNullOrBlank() || tenantId.isNullOrBlank()) {
            call.reject("clientId and tenantId are required")
            return
        }
        // The session manager is reinitialised with the config this call returns.
        val config = authConfig.writeConfig(clientId, tenantId)

        // Unlike load(), this passes forceReinit = true.
        sessionManager.initialize(
            authConfigFile = config,
            forceReinit = true,
        ) { success ->
            if (success) {
                app.logger.logInfo("MSAL initialized successfully. Proceeding with sign-in.")
                // The call resolves once MSAL is ready, before sign-in finishes, so the sign-in
                // result comes only through listener events.
                call.resolve()
                val account = sessionManager.getCurrentAccount()
                // A stored account goes down the silent path first, and having none means the user
                // must sign in interactively.
                if (account == null) {
                    interactiveSignIn()
                } else {
                    acquireTokenSilently(account)
                }
            } else {
                app.logger.logError("MSAL initialization failed.")
                call.reject("MSAL initialization failed")
            }
        }
    }

    @Suppress("unused")
    @PluginMethod
    fun isMsalEnabled(call: PluginCall) {
        // This is true for any non-blank MSAL config string in ClientConfig, whether or not MSAL
        // has been initialised.
        val enabled = ClientConfig.msalConfig.isNotBlank()
        call.resolve(JSObject().put("enabled", enabled))
    }

    override fun load() {
        super.load()

        // Only a config written by an earlier initiateMsalSignIn leads to automatic initialisation
        // at startup, and that initialisation does not force a reinit.
        if (authConfig.configExists()) {
            app.logger.logInfo("Existing auth_config.json found at startup. Initializing MSAL automatically.")
            sessionManager.initialize(
                authConfigFile = authConfig.configFile(),
            ) { success ->
                if (success) {
                    app.logger.logInfo("MSAL initialized successfully from existing config.")
                } else {
                    app.logger.logError("MSAL initialization failed from existing config.")
                    // Deleting the config means the next start skips automatic initialisation
                    // until initiateMsalSignIn writes a new one.
                    authConfig.deleteConfig()
                }
            }
        } else {
            app.logger.logInfo("No existing auth_config.json found at startup.")
        }
    }

    @Suppress("unused")
    @PluginMethod
    fun notifySignOutPerformed(call: PluginCall) {
        if (sessionManager.getMsalApp() == null) {
            call.reject("MSAL app not initialized")
            return
        }
        // The call resolves before the MSAL sign-out runs, so JS does not wait for it to finish.
        call.resolve()
        app.logger.logInfo("App Sign out performed. Signing out from MSAL.")
        sessionManager.signOut()
    }
}
