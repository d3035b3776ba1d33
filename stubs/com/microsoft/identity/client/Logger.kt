// Stand-in for MSAL's Logger: hands the lines the stand-in logs to the external logger.
package com.microsoft.identity.client

fun interface ILoggerCallback {
    fun log(tag: String, logLevel: Logger.LogLevel, message: String, containsPII: Boolean)
}

object Logger {
    enum class LogLevel { ERROR, WARNING, INFO, VERBOSE }

    @Volatile
    private var externalLogger: ILoggerCallback? = null

    fun getInstance(): Logger = this

    fun setExternalLogger(externalLogger: ILoggerCallback) {
        this.externalLogger = externalLogger
    }

    /** Stand-in only: hands a line to the external logger. */
    fun log(tag: String, logLevel: LogLevel, message: String, containsPII: Boolean) {
        externalLogger?.log(tag, logLevel, message, containsPII)
    }
}
