/*
 * Takes the cookie plugin's name with five methods that all reject with one fixed message and no
 * error code. Arguments are never read and nothing is stored.
 */
package app.belmeren.wallet

import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

/** Replaces Capacitor's native cookie plugin and rejects every call. */
@CapacitorPlugin(name = "CapacitorCookies")
class DisabledCookies : Plugin() {
    @PluginMethod
    fun getCookies(call: PluginCall) = refuse(call)

    @PluginMethod
    fun setCookie(call: PluginCall) = refuse(call)

    @PluginMethod
    fun deleteCookie(call: PluginCall) = refuse(call)

    @PluginMethod
    fun clearCookies(call: PluginCall) = refuse(call)

    @PluginMethod
    fun clearAllCookies(call: PluginCall) = refuse(call)

    /**
     * Shared by all five methods, so each promise rejects at once.
     */
    private fun refuse(call: PluginCall) {
        call.reject("Native cookies are disabled in Belmeren")
    }
}
