/*
 * Launches the app once and checks its start state. The bundled origin is loaded, a saved server
 * base path is cleared, dark mode and FLAG_SECURE are set, and the app's own classes answer for
 * each plugin name.
 */
package app.belmeren.wallet

import android.view.WindowManager
import androidx.appcompat.app.AppCompatDelegate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startLoadsTheBundledPageWithTheAppsPlugins() {
        val saved = RuntimeEnvironment.getApplication().getSharedPreferences("CapWebViewSettings", 0)
        // A stored base path is planted before launch, and the launch must leave it empty.
        saved.edit().putString("serverBasePath", "/").commit()

        val page = Page()
        val activity = page.activity

        assertEquals("https://android.belmeren.app", shadowOf(activity.bridge.webView).lastLoadedUrl)
        assertEquals("", saved.getString("serverBasePath", ""))
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        // FLAG_SECURE keeps the window out of screenshots and off non-secure displays.
        assertNotEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE)
        // Each name must map to the app's class, including the three names Capacitor uses for its
        // own plugins.
        mapOf(
            "WebView" to BundledWebView::class,
            "CapacitorHttp" to DisabledHttp::class,
            "CapacitorCookies" to DisabledCookies::class,
            "BelmerenBiometric" to BelmerenBiometric::class,
            "BelmerenClipboard" to BelmerenClipboard::class,
            "BelmerenPin" to BelmerenPin::class,
        ).forEach { (name, plugin) -> assertEquals(plugin.java, activity.bridge.getPlugin(name).instance.javaClass) }
        // Answered by the app's WebView plugin, not Capacitor's.
        assertEquals("public", page.call("WebView", "getServerBasePath").getJSObject("data")!!.getString("path"))
    }
}
