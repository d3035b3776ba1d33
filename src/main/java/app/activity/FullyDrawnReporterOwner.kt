/*
 * Lets a holder expose its FullyDrawnReporter through one shared property.
 */
package app.activity

/** Has a [FullyDrawnReporter]. */
interface FullyDrawnReporterOwner {
    val fullyDrawnReporter: FullyDrawnReporter
}
