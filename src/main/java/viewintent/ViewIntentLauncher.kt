/*
 * Hands a file to an external viewer and reports whether any app took it.
 */
package viewintent

import java.io.File

interface ViewIntentLauncher {
    enum class Result { SUCCESS, NO_ACTIVITIES_FOUND }

    /** Asks another app to show [file] as [mimeType]. */
    fun open(file: File, mimeType: String): Result
}
