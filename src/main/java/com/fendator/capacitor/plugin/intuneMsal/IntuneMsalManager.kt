package com.fendator.capacitor.plugin.intuneMsal

import android.app.Activity
import android.content.Context
import app.auth.AuthConfigFile
import app.auth.EnrollmentWaiter
import app.auth.MamNotificationReceiver
import app.auth.MsalLogger
import broker.BrokerMediatorCallback
import com.microsoft.identity.client.AcquireTokenSilentParameters
import com.microsoft.identity.client.AuthenticationCallback
import com.microsoft.identity.client.IAccount
import com.microsoft.identity.client.IPublicClientApplication
import com.microsoft.identity.client.ISingleAccountPublicClientApplication
import com.microsoft.identity.client.PublicClientApplication
import com.microsoft.identity.client.SignInParameters
import com.microsoft.identity.client.exception.MsalException
import com.microsoft.intune.mam.client.app.MAMComponents
import com.microsoft.intune.mam.client.app.MAMThemeManager
import com.microsoft.intune.mam.client.identity.MAMPolicyManager
import com.microsoft.intune.mam.policy.MAMEnrollmentManager
import java.io.File
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Facade that wires together the MSAL `PublicClientApplication`, Intune MAM enrollment, and
 * the MAM authentication callback. Concrete work is delegated to small collaborators:
 *  - authentication callback → [BrokerMediatorCallback]
 *  - notification receiver → [MamNotificationReceiver]
 *  - enrollment registration → [EnrollmentWaiter] + Result mapping
 *  - auth-config I/O → [AuthConfigFile]
 *
 * What remains here is the orchestration that needs to see all the state together:
 * MSAL lifecycle (init/signIn/signOut/acquire), MAM enrollment coordination, and the handler
 * wiring at construction time.
 */
class IntuneMsalManager(
    private val context: Context,
    private val logger: MsalLogger,
    private val authConfig: AuthConfigFile,
    private val notificationHandler: MamNotificationReceiver,
    private val enrollmentAwaiter: EnrollmentWaiter = EnrollmentWaiter(),
) {

    @Volatile private var msalApp: ISingleAccountPublicClientApplication? = null
    @Volatile private var currentAccount: IAccount? = null
    @Volatile private var initialized = false

    // Resolved lazily on first use.
    private val enrollmentManagerLazy = lazy {
        MAMComponents.get(MAMEnrollmentManager::class.java)
    }
    /**
     * This may be null. Every use is null-safe, and null means NotLicensed from
     * ensureMamEnrollment and no MAM deregistration on sign-out.
     */
    @get:JvmName("enrollmentManagerOrNull")
    private val enrollmentManager: MAMEnrollmentManager? by enrollmentManagerLazy

    private val scopes = listOf("User.Read")

    /**
     * Serializes enrollment attempts so concurrent `ensureMamEnrollment` callers don't both call
     * `registerAccountForMAM`.
     */
    private val enrollmentMutex = Mutex()

    init {
        // Wire the notification receiver to this manager's waiter. The receivers themselves are
        // registered later, in `initialize()`.
        notificationHandler.handler = enrollmentAwaiter::complete
    }

    /**
     * Resets MSAL state so the next [initialize] call creates a fresh
     * [ISingleAccountPublicClientApplication].
     */
    private fun clearMsalState() {
        msalApp = null
        currentAccount = null
        initialized = false
    }

    private fun unregisterFromMam(signedOutAccount: IAccount) {
        try {
            enrollmentManager?.unregisterAccountForMAM(signedOutAccount.username, signedOutAccount.id)
            logger.logInfo("Deregistered from Intune MAM for user ${signedOutAccount.username}")
        } catch (e: Exception) {
            logger.logError("Failed to deregister from Intune MAM.", e)
        }
    }

    /**
     * Post-logout cleanup: removes the auth config file, or overwrites it with empty content
     * when the delete fails.
     */
    private fun deleteAuthConfigFile() {
        if (authConfig.deleteConfig()) {
            logger.logInfo("Auth config file deleted successfully.")
            return
        }
        logger.logError("Failed to delete auth config file.")
        try {
            // When the delete fails, the file is emptied so stale configuration is not read on the
            // next init.
            authConfig.configFile().writeText("")
            logger.logInfo("Auth config file overwritten with empty content as fallback.")
        } catch (e: Exception) {
            logger.logError("Failed to overwrite auth config file as fallback.", e)
        }
    }

    /**
     * Loads the active account from MSAL's cache, then invokes [onComplete] with the loaded-successfully flag.
     */
    private fun loadCurrentAccount(onComplete: (Boolean) -> Unit) {
        // This is only called from onCreated right after msalApp is set. A null msalApp would
        // leave onComplete uncalled.
        msalApp?.getCurrentAccountAsync(object : ISingleAccountPublicClientApplication.CurrentAccountCallback {
            override fun onAccountLoaded(activeAccount: IAccount?) {
                logger.logInfo("Account loaded: ${activeAccount?.username ?: "no active account"}")
                // No active account still counts as a successful load. Only onError reports false.
                currentAccount = activeAccount
                onComplete(true)
            }

            override fun onAccountChanged(priorAccount: IAccount?, currentAccount: IAccount?) {
                logger.logInfo(
                    "Account changed from ${priorAccount?.username ?: "no prior account"} " +
                    "to ${currentAccount?.username ?: "no current account"}"
                )
                // The qualifier is needed because the parameter shadows the property of the same
                // name.
                this@IntuneMsalManager.currentAccount = currentAccount
                onComplete(true)
            }

            override fun onError(exception: MsalException) {
                logger.logError("Loading account failed", exception)
                onComplete(false)
            }
        })
    }

    fun setCurrentAccount(account: IAccount?) {
        currentAccount = account
    }

    /**
     * Kicks off an interactive sign-in. [callback] receives the result via MSAL's activity callback path.
     */
    fun signIn(activity: Activity, callback: AuthenticationCallback) {
        val params = SignInParameters.builder()
            .withActivity(activity)
            .withScopes(scopes)
            .withCallback(callback)
            .build()
        // Before initialize succeeds msalApp is null. The call then does nothing and callback is
        // never invoked.
        msalApp?.signIn(params)
    }

    /**
     * Signs the current account out of MSAL, deregisters it from Intune MAM, tears down local
     * state, and removes the persisted auth-config.
     */
    fun signOut() {
        // The account is captured before signing out because clearMsalState nulls currentAccount,
        // and onSignOut still needs it for MAM deregistration.
        val account = currentAccount
        if (account == null) {
            logger.logInfo("No account to sign out.")
            return
        }

        msalApp?.signOut(object : ISingleAccountPublicClientApplication.SignOutCallback {
            override fun onSignOut() {
                // Deregistration runs first while the account is still in hand. Its own failures
                // are caught, so state clearing and config removal always follow.
                unregisterFromMam(account)
                clearMsalState()
                deleteAuthConfigFile()
                logger.logInfo("Successfully signed out from MSAL.", remote = true)
            }

            // On failure nothing is cleared, so the MAM registration, the cached account and the
            // config file stay as they were.
            override fun onError(exception: MsalException) {
                logger.logError("Sign out failed", exception)
            }
        })
    }

    /**
     * Silently acquires a token for [account]. Results flow through [callback].
     */
    fun acquireTokenSilently(account: IAccount, callback: AuthenticationCallback) {
        val silentParams = AcquireTokenSilentParameters.Builder()
            .withScopes(scopes)
            .forAccount(account)
            .fromAuthority(account.authority)
            .withCallback(callback)
            .build()
        // As with signIn, a null msalApp means callback is never invoked.
        msalApp?.acquireTokenSilentAsync(silentParams)
    }

    /**
     * Applies the Intune MAM UI policy identity for [account]. Fire-and-forget — the outcome is logged.
     *
     * Not called from [initialize].
     */
    @Suppress("DEPRECATION")
    fun applyMamPolicyIdentity(activity: Activity, account: IAccount) {
        val username: String = account.username
        MAMPolicyManager.setUIPolicyIdentity(activity, username) { result ->
            logger.logInfo("MAM UI policy identity result for $username: $result")
        }
    }

    fun getCurrentAccount(): IAccount? = currentAccount

    fun getEnrollmentManager(): MAMEnrollmentManager? = enrollmentManager

    fun getMsalApp(): ISingleAccountPublicClientApplication? = msalApp

    /**
     * Initializes MSAL + Intune MAM. Callback fires once loading the active account completes (or fails).
     * [forceReinit] resets prior state so a fresh auth-config file on disk is read by the MSAL builder.
     */
    fun initialize(authConfigFile: File, forceReinit: Boolean = false, onComplete: (Boolean) -> Unit) {
        // This returns true without reloading the account, so currentAccount keeps whatever was
        // last loaded or set.
        if (initialized && !forceReinit) {
            logger.logInfo("MSAL already initialized, skipping re-initialization.")
            onComplete(true)
            return
        }

        // After a forced reset, a failed creation leaves msalApp null and initialized false, so
        // the next call retries.
        if (forceReinit) {
            clearMsalState()
        }

        logger.logInfo("Initializing MSAL and MAM components.")
        MAMThemeManager.setAppTheme(android.R.style.Theme_Material_Light_DarkActionBar)
        // The providers are lambdas because msalApp is still null here on first init. The callback
        // reads the fields when it fires, not when it is built.
        enrollmentManager?.registerAuthenticationCallback(BrokerMediatorCallback(
            logger = logger,
            msalAppProvider = { msalApp },
            currentAccountProvider = { currentAccount },
        ))
        notificationHandler.registerReceivers()

        PublicClientApplication.createSingleAccountPublicClientApplication(context, authConfigFile, object : IPublicClientApplication.ISingleAccountApplicationCreatedListener {
            override fun onCreated(application: ISingleAccountPublicClientApplication) {
                logger.logInfo("MSAL app created successfully.")
                msalApp = application
                // This is only set on successful creation, so the error path never blocks a later
                // retry.
                initialized = true
                loadCurrentAccount(onComplete)
            }

            override fun onError(exception: MsalException) {
                logger.logError("MSAL app creation failed", exception)
                onComplete(false)
            }
        })
    }

    /**
     * Ensures the given account is enrolled in Intune MAM, registering it if necessary.
     *
     *  - If the account is already registered, its status is mapped immediately without awaiting.
     *  - If another call is currently registering, the new caller queues on
     *    [enrollmentMutex] rather than kicking off a second registration.
     *  - If no MAM enrollment manager is available, returns [EnrollmentState.NotLicensedState]
     *    without throwing.
     */
    internal suspend fun ensureMamEnrollment(account: IAccount, timeoutMs: Long = 120_000): EnrollmentState {
        // The return inside run leaves ensureMamEnrollment itself, so no lock is taken when the
        // manager is null.
        val manager = enrollmentManager
            ?: run {
                logger.logInfo("No MAM enrollment manager available; account is not Intune-managed.")
                return EnrollmentState.NotLicensedState
            }

        val username: String = account.username
        val userId: String = account.id

        // The lock is held through the wait, so a second caller for the same account blocks for up
        // to timeoutMs and then takes the fast path on the status the first call left behind.
        return enrollmentMutex.withLock {
            // Fast path: if the account is already registered, use this status without re-registering.
            val existing = manager.getRegisteredAccountStatus(username, userId)
            if (existing != null) {
                logger.logInfo("Account already registered for MAM (status=$existing); using it without awaiting.")
                // return@withLock yields the mapped state from the locked block and releases the
                // mutex.
                return@withLock toEnrollmentState(existing)
            }

            // The waiter is armed before registerAccountForMAM so that a notification arriving
            // while registration is still running completes this deferred instead of being missed.
            val pendingDeferred = enrollmentAwaiter.begin(userId)
            logger.logInfo("Registering account for MAM enrollment and awaiting result for user: $username", remote = true)
            manager.registerAccountForMAM(username, userId, account.tenantId)

            // The default timeout of 120_000 ms is two minutes. The status that is mapped is
            // whatever the waiter yields when the notification or the timeout comes first.
            val status = enrollmentAwaiter.awaitWithTimeout(pendingDeferred, timeoutMs)
            toEnrollmentState(status)
        }
    }
}
