/*
 * Registers FendatorFilePicker as a plugin; it declares no plugin methods of its own.
 */
package com.fendator.capacitor.plugin.filePicker

import com.fendator.capacitor.plugin.FendatorPlugin
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "FendatorFilePicker")
class FendatorFilePicker : FendatorPlugin()
