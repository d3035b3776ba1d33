// Stand-in for the Intune App SDK's MAMLogHandlerWrapper: keeps the added handlers and hands them
// the records the stand-in logs.
package com.microsoft.intune.mam.log

import java.util.concurrent.CopyOnWriteArrayList
import java.util.logging.Handler
import java.util.logging.LogRecord

class MAMLogHandlerWrapper internal constructor() {
    private val handlers = CopyOnWriteArrayList<Handler>()

    /**
     * wantsPII is ignored; the SDK passes personal data only to handlers that ask for it.
     */
    fun addHandler(handler: Handler, wantsPII: Boolean) {
        handlers += handler
    }

    /** Stand-in only: hands [record] to every added handler. */
    fun publish(record: LogRecord) {
        handlers.forEach { it.publish(record) }
    }
}
