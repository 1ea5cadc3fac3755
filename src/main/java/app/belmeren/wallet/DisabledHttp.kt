/*
 * Takes the HTTP plugin's name with six methods that all reject with one fixed message and no
 * error code. No request is ever built or sent from here.
 */
package app.belmeren.wallet

import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

/** Replaces Capacitor's native HTTP plugin and rejects every call. */
@CapacitorPlugin(name = "CapacitorHttp")
class DisabledHttp : Plugin() {
    @PluginMethod
    fun request(call: PluginCall) = refuse(call)

    @PluginMethod
    fun get(call: PluginCall) = refuse(call)

    @PluginMethod
    fun post(call: PluginCall) = refuse(call)

    @PluginMethod
    fun put(call: PluginCall) = refuse(call)

    @PluginMethod
    fun patch(call: PluginCall) = refuse(call)

    @PluginMethod
    fun delete(call: PluginCall) = refuse(call)

    /**
     * Shared by all six methods, so each promise rejects at once.
     */
    private fun refuse(call: PluginCall) {
        call.reject("Native HTTP is disabled in Belmeren")
    }
}
