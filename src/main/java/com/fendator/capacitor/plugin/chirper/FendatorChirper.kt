/*
 * Registers FendatorChirper as a plugin; it declares no plugin methods of its own.
 */
package com.fendator.capacitor.plugin.chirper

import com.fendator.capacitor.plugin.FendatorPlugin
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "FendatorChirper")
class FendatorChirper : FendatorPlugin()
