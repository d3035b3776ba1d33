package webchrome

import com.getcapacitor.Bridge
import com.getcapacitor.BridgeWebChromeClient

/** The app's WebChromeClient: Capacitor's. */
class AppWebChromeClient(bridge: Bridge) : BridgeWebChromeClient(bridge)
