/*
 * Routes MSAL and Intune MAM diagnostics into the app's logs. Errors go to both the Capacitor log
 * and the debug API, while info goes to the debug API only when asked. attachLoggers hooks both
 * libraries once, forwarding only severe MAM records and MSAL error lines that come from tags
 * outside the noisy list and are not flagged as containing personal data.
 */
package app.auth

import com.getcapacitor.Logger as CapacitorLogger
import com.microsoft.identity.client.Logger
import com.microsoft.intune.mam.client.app.MAMComponents
import com.microsoft.intune.mam.log.MAMLogHandlerWrapper
import java.util.logging.Handler
import java.util.logging.LogRecord
import kotlin.math.abs
import kotlin.random.Random
import app.core.DebugApi
import app.core.DebugLevel

class MsalLogger(private val debugApi: DebugApi) {
    private var started = false

    fun logError(message: String, e: Throwable? = null) {
        val fullMessage = "$message: ${e?.message}"
        CapacitorLogger.error("MSAL_INTUNE", fullMessage, e)
        debugApi.log("MSAL_INTUNE $logTag: $fullMessage", DebugLevel.ERROR)
    }

    fun logInfo(message: String, remote: Boolean = false) {
        CapacitorLogger.info("MSAL_INTUNE", message)
        if (remote) {
            debugApi.log("MSAL_INTUNE $logTag: [I] $message", DebugLevel.LOG)
        }
    }

    fun attachLoggers() {
        if (started) return
        // Set before hooking, so a second call returns early and no handler is added twice.
        started = true

        val bridgeHandler = object : Handler() {
            override fun close() = Unit
            override fun flush() = Unit
            override fun publish(record: LogRecord?) {
                // Compared by level name, so only SEVERE records pass and WARNING or lower levels
                // are dropped.
                if (record != null && record.level.name == "SEVERE") {
                    logError("MAM Log Record [SEVERE]: ${record.message}", record.thrown)
                }
            }
        }

        MAMComponents.get(MAMLogHandlerWrapper::class.java)
            ?.addHandler(bridgeHandler, false)

        Logger.getInstance().setExternalLogger { tag, level, msg, containsPii ->
            if (
                level == Logger.LogLevel.ERROR &&
                tag !in ignoredTags &&
                !containsPii
            ) {
                logError("[internal] $tag: $msg")
            }
        }
    }

    private companion object {
        // Random per-process id that tells apart log lines of different app runs.
        private val logTag = abs(Random.nextInt())

        // MSAL tags whose error logs are too noisy to forward.
        private val ignoredTags = listOf(
            "MsalBrokerResultAdapter:brokerResultFromBundle",
            "Telemetry",
        )
    }
}
