/*
 * Registers FendatorPodcast as a plugin; it declares no plugin methods of its own.
 */
package com.fendator.capacitor.plugin.podcast

import com.fendator.capacitor.plugin.FendatorPlugin
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "FendatorPodcast")
class FendatorPodcast : FendatorPlugin()
