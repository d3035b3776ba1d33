/*
 * Registers FendatorPasscode as a plugin; it declares no plugin methods of its own.
 */
package com.fendator.capacitor.plugin.passcode

import com.fendator.capacitor.plugin.FendatorPlugin
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "FendatorPasscode")
class FendatorPasscode : FendatorPlugin()
