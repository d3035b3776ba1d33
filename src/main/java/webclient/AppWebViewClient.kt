package webclient

import com.getcapacitor.Bridge
import com.getcapacitor.BridgeWebViewClient

/** The app's WebViewClient: Capacitor's. */
class AppWebViewClient(bridge: Bridge) : BridgeWebViewClient(bridge)
