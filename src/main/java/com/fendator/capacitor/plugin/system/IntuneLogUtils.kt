package com.fendator.capacitor.plugin.system

import com.getcapacitor.Bridge
import app.core.DebugApi
import app.core.DebugLevel

fun Bridge.getFendatorSystem(): FendatorSystem? {
    // Yields null when the registered instance isn't a FendatorSystem.
    return getPlugin("FendatorSystem").instance as? FendatorSystem
}

/**
 * Masks session IDs in a message.
 * Shows first 4 chars, *** and last 4 chars.
 * Short IDs are fully masked with *.
 */
private fun maskSessionId(msg: String): String {
    // The token ends at the first character outside the class, such as "&" or a space.
    val regex = Regex("sessionID=([A-Za-z0-9_.\\-=]+)")
    return msg.replace(regex) { match ->
        val token = match.groupValues[1]
        "sessionID=" + if (token.length < 12) "*".repeat(token.length) else
            "${token.take(4)}***${token.takeLast(4)}"
    }
}

fun DebugApi.logIntune(message: String, level: DebugLevel = DebugLevel.LOG) {
    // When logging is off, the message is neither masked nor formatted.
    if (!FendatorSystem.isIntuneLoggingEnabled) return

    // For example, a 12-char token "abcd1234wxyz" becomes "abcd***wxyz", and an 11-char token
    // becomes 11 stars.
    this.log("INTUNE_${FendatorSystem.sessionIdentifierForLogging}: ${maskSessionId(message)}", level)
}
