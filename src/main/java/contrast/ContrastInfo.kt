/*
 * Two light-or-dark flags, one for each screen edge, so the icon color of each bar can be chosen
 * separately.
 */
package contrast

/** Whether the colors behind the status bar (top) and navigation bar (bottom) are light. */
data class ContrastInfo(val topColorLight: Boolean, val bottomColorLight: Boolean) {
    companion object {
        /** Light at both ends: dark bar icons. */
        fun fallback() = ContrastInfo(topColorLight = true, bottomColorLight = true)
    }
}
