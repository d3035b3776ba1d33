/*
 * Registers FendatorMail as a plugin; it declares no plugin methods of its own.
 */
package com.fendator.capacitor.plugin.mail

import com.fendator.capacitor.plugin.FendatorPlugin
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "FendatorMail")
class FendatorMail : FendatorPlugin()
