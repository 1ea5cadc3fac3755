/*
 * Checks what MainActivity does to the Capacitor shell: the WebView settings, the removed
 * JavaScript interfaces, the WebViewClient that filters requests and link navigations, back
 * handling, window-inset padding, and the built-in plugins it replaces with refusals. The client
 * is taken from Robolectric's WebView shadow and called directly with hand-built requests.
 */
package app.belmeren.wallet

import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.getcapacitor.ProcessedRoute
import com.getcapacitor.RouteProcessor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboWebSettings
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ShellTest {
    private val page = Page()
    private val webView = page.activity.bridge.webView
    /**
     * The client that MainActivity installed, read back from the shadow.
     */
    private val client = shadowOf(webView).webViewClient

    /**
     * A minimal GET request whose URL, frame and gesture flags a test sets.
     */
    private fun request(url: String, mainFrame: Boolean = true, gesture: Boolean = true) =
        object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = mainFrame
            override fun isRedirect() = false
            override fun hasGesture() = gesture
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }

    @Test
    fun loadLocksTheWebViewDown() {
        val settings = webView.settings
        assertFalse(settings.allowFileAccess || settings.allowContentAccess)
        assertFalse(settings.allowFileAccessFromFileURLs || settings.allowUniversalAccessFromFileURLs)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.mixedContentMode)
        assertFalse((settings as RoboWebSettings).geolocationEnabled)
        assertFalse(settings.javaScriptCanOpenWindowsAutomatically || settings.supportMultipleWindows())
        // None of these names may stay bound as a JavaScript interface.
        listOf("androidBridge", "searchBoxJavaBridge_", "accessibility", "accessibilityTraversal", "CapacitorCookiesAndroidInterface")
            .forEach { assertNull(it, shadowOf(webView).getJavascriptInterface(it)) }
        // Loads are allowed again once the filtering client is in place.
        assertEquals(MainActivity::class.java, client.javaClass.enclosingClass)
        assertFalse(settings.blockNetworkLoads)
    }

    @Test
    fun requestFilterServesBundledFilesAndRefusesTheRest() {
        // A bundled file on the app's own origin is served with status 200 and the page's content.
        val bundled = client.shouldInterceptRequest(webView, request("https://android.belmeren.app/index.html"))!!
        assertEquals(200, bundled.statusCode)
        assertTrue(bundled.data.reader().readText().contains("<h1>Belmeren</h1>"))
        // The start page goes missing, so the bridge has nothing to serve for /start.
        ReflectionHelpers.setField(page.activity.bridge, "routeProcessor", RouteProcessor { _, _ ->
            ProcessedRoute().apply { path = "public/gone.html"; isAsset = true }
        })
        // Each of these is refused with 403: dot segments written with slashes or backslashes, a
        // dot segment on another host, Capacitor's local-file path, plain http, another port, user
        // info, and a start route whose asset is missing. Each refusal also carries the reason
        // Forbidden and Cache-Control no-store.
        listOf(
            "https://android.belmeren.app/a/../index.html",
            "https://android.belmeren.app/a\\..\\index.html",
            "https://other.example/../index.html",
            "https://android.belmeren.app/_capacitor_file_/data/secret",
            "http://android.belmeren.app/index.html",
            "https://android.belmeren.app:8443/index.html",
            "https://user@android.belmeren.app/index.html",
            "https://android.belmeren.app/start",
        ).forEach {
            val refused = client.shouldInterceptRequest(webView, request(it))
            assertEquals(it, 403, refused?.statusCode)
            assertEquals("Forbidden", refused!!.reasonPhrase)
            assertEquals("no-store", refused.responseHeaders["Cache-Control"])
        }
        // A plain request to another host gets null, so the filter leaves it to the WebView's
        // default handling.
        assertNull(client.shouldInterceptRequest(webView, request("https://other.example/app.js")))
    }

    @Test
    fun onlyATappedHttpsLinkOpensOutside() {
        val app = shadowOf(page.activity)
        // Navigation within the app's origin returns false and stays in the WebView.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://android.belmeren.app/send")))
        // A tapped https link to another host is taken over and opened as a browsable ACTION_VIEW
        // intent.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://other.example/")))
        val opened = app.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertTrue(opened.hasCategory(Intent.CATEGORY_BROWSABLE))
        assertEquals(Uri.parse("https://other.example/"), opened.data)
        // A load with no gesture, over http or from a subframe is still taken over, but no
        // activity is started for it.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://other.example/", gesture = false)))
        assertTrue(client.shouldOverrideUrlLoading(webView, request("http://other.example/")))
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://other.example/", mainFrame = false)))
        assertNull(app.nextStartedActivity)
        @Suppress("DEPRECATION")
        run {
            // The deprecated string overload keeps the app's origin in the WebView and takes over
            // the same host on another port.
            assertFalse(client.shouldOverrideUrlLoading(webView, "https://android.belmeren.app/send"))
            assertTrue(client.shouldOverrideUrlLoading(webView, "https://android.belmeren.app:8443/"))
        }
    }

    @Test
    fun backAsksThePageFirst() {
        val activity = page.activity
        // Back first evaluates a script that calls belmerenBack in the page. An answer of true
        // means the page handled it and the activity stays; false lets the activity finish.
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("belmerenBack"))
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue("true")
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue("false")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun contentIsPaddedByBarsCutoutAndKeyboard() {
        val content = page.activity.findViewById<View>(android.R.id.content)
        // Left padding is the cutout's 30 and top padding is the bars' 24. The bottom takes the
        // keyboard's 300 rather than the sum 348, and the insets are reported consumed.
        val insets = WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 24, 0, 48))
            .setInsets(WindowInsetsCompat.Type.displayCutout(), Insets.of(30, 0, 0, 0))
            .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 300))
            .build()
        assertTrue(ViewCompat.dispatchApplyWindowInsets(content, insets).isConsumed)
        assertEquals(listOf(30, 24, 0, 300), with(content) { listOf(paddingLeft, paddingTop, paddingRight, paddingBottom) })
    }

    @Test
    fun replacedPluginsReject() {
        // Each listed method of a replaced plugin must fail with exactly this message.
        fun rejects(plugin: String, message: String, vararg methods: String) = methods.forEach {
            val answer = page.call(plugin, it)
            assertFalse(answer.getBoolean("success"))
            assertEquals(message, answer.getJSObject("error")!!.getString("message"))
        }
        rejects("WebView", "Only bundled files are allowed", "setServerAssetPath", "setServerBasePath", "persistServerBasePath")
        rejects("CapacitorHttp", "Native HTTP is disabled in Belmeren", "request", "get", "post", "put", "patch", "delete")
        rejects("CapacitorCookies", "Native cookies are disabled in Belmeren", "getCookies", "setCookie", "deleteCookie", "clearCookies", "clearAllCookies")
    }
}
