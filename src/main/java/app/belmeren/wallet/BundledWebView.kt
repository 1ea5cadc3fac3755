/*
 * Each setter rejects with the same message without reading its arguments, and the getter answers
 * a constant. The plugin therefore holds no state, and call order does not matter.
 */
package app.belmeren.wallet

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

/** Replaces Capacitor's WebView plugin so the server path cannot be changed from JavaScript. */
@CapacitorPlugin(name = "WebView")
class BundledWebView : Plugin() {
    @PluginMethod
    fun setServerAssetPath(call: PluginCall) {
        call.reject("Only bundled files are allowed")
    }

    @PluginMethod
    fun setServerBasePath(call: PluginCall) {
        call.reject("Only bundled files are allowed")
    }

    @PluginMethod
    fun persistServerBasePath(call: PluginCall) {
        call.reject("Only bundled files are allowed")
    }

    @PluginMethod
    fun getServerBasePath(call: PluginCall) {
        // Always reports "public", whatever was requested before.
        call.resolve(JSObject().put("path", "public"))
    }
}
