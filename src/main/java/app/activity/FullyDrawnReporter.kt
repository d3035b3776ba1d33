package app.activity

import java.util.concurrent.Executor

/**
 * Reports that the screen is fully drawn and then runs the pending callbacks.
 *
 * @param executor The executor held by this reporter.
 * @param reportFullyDrawn The callback that performs the full drawn reporting.
 */
class FullyDrawnReporter(
    private val executor: Executor,
    private val reportFullyDrawn: () -> Unit
) {

    private var pendingCount = 0
    private var scheduled = false
    private val lock = Any()
    private val onReportCallbacks = mutableListOf<() -> Unit>()

    /**
     * `true` once [runPending] has marked this reporter as fully drawn.
     */
    val isFullyDrawn: Boolean
        get() {
            synchronized(lock) {
                return fullyDrawn
            }
        }

    private var fullyDrawn = false

    private val runnable = Runnable {
        checkAndReport()
    }

    /**
     * Reports only when nothing is pending and nothing was reported before.
     */
    private fun checkAndReport() {
        synchronized(lock) {
            scheduled = false
            if (pendingCount == 0 && !fullyDrawn) {
                reportFullyDrawn()
                runPending()
            }
        }
    }

    /**
     * Marks the reporter as fully drawn and runs all pending callbacks.
     */
    fun runPending() {
        // Callbacks run while the lock is held, and the list is then cleared, so each one runs
        // once.
        synchronized(lock) {
            fullyDrawn = true
            onReportCallbacks.forEach { it() }
            onReportCallbacks.clear()
        }
    }
}
