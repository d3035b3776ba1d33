// Stand-in for the Intune App SDK's MAMThemeManager: keeps the app theme it is given.
package com.microsoft.intune.mam.client.app

object MAMThemeManager {
    var theme: Int = 0
        private set

    /**
     * Nothing is themed here; the SDK applies this theme to its own screens.
     */
    fun setAppTheme(theme: Int) {
        this.theme = theme
    }
}
