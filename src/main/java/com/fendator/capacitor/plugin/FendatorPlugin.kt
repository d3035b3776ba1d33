/*
 * Gives every plugin typed access to the App. The getter casts the application context on each
 * read and throws ClassCastException if the Application isn't App.
 */
package com.fendator.capacitor.plugin

import com.fendator.capacitor.app.App
import com.getcapacitor.Plugin

/**
 * Base of the app's own plugins: gives them the [App] they run in.
 */
abstract class FendatorPlugin : Plugin() {
    protected val app: App
        get() = context.applicationContext as App
}
