/*
 * Hosts the Capacitor bridge with a restricted WebView. onCreate registers replacement and custom
 * plugins before super.onCreate builds the bridge, and sends back presses to an optional page hook
 * first. load tightens WebView settings around super.load and then installs a client. That client
 * serves only https on HOST, with no port or user info, from bundled files; it refuses other
 * requests to that host and hands tapped https links to outside apps. Network loads stay blocked
 * until that client is in place, and the content view is padded for bars, cutouts and the
 * keyboard.
 */
package app.belmeren.wallet

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.getcapacitor.BridgeActivity
import com.getcapacitor.BridgeWebViewClient

class MainActivity : BridgeActivity() {
    companion object {
        const val HOST = "android.belmeren.app"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate so the splash screen is set up before the first frame.
        installSplashScreen()
        AppCompatDelegate.setDefaultNightMode(
            AppCompatDelegate.MODE_NIGHT_YES,
        )
        // Block screenshots and the recents preview in non-debuggable builds.
        if (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE == 0) {
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
        // Draws edge to edge; the inset listener in load pads the content back inside the bars.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // Clear persisted Capacitor WebView settings.
        getSharedPreferences("CapWebViewSettings", MODE_PRIVATE).edit().clear().commit()
        // Registered before super.onCreate so the bridge built there uses these classes; the
        // annotations give three of them the names of Capacitor's WebView, HTTP and cookie
        // plugins.
        registerPlugin(BundledWebView::class.java)
        registerPlugin(DisabledHttp::class.java)
        registerPlugin(DisabledCookies::class.java)
        registerPlugin(BelmerenBiometric::class.java)
        registerPlugin(BelmerenClipboard::class.java)
        registerPlugin(BelmerenPin::class.java)
        super.onCreate(savedInstanceState)
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // The hook's answer arrives later as a JSON string, so only the literal "true"
                    // keeps the press inside the page.
                    val webView = bridge?.webView
                    if (webView == null) {
                        system()
                        return
                    }
                    // The page handles back only if belmerenBack returns exactly true. A throw, a
                    // missing hook or any other value falls back to system back.
                    webView.evaluateJavascript(
                        "(function(){try{return globalThis.belmerenBack?.()===true}catch(e){return false}})()",
                    ) { result ->
                        if (result != "true") system()
                    }
                }

                // Turns this callback off while dispatching again, so the press reaches the next
                // handler or the default action instead of coming back here, then turns it on for
                // later presses.
                private fun system() {
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                    isEnabled = true
                }
            },
        )
    }

    override fun load() {
        // Set before super.load so the first page load already runs without file or content
        // access.
        val webView = findViewById<WebView>(com.getcapacitor.android.R.id.webview)
        // Network loads stay blocked while the WebView is being configured.
        webView.settings.blockNetworkLoads = true
        WindowInsetsControllerCompat(window, webView).isAppearanceLightNavigationBars = false
        webView.settings.allowFileAccess = false
        webView.settings.allowContentAccess = false
        webView.settings.allowFileAccessFromFileURLs = false
        webView.settings.allowUniversalAccessFromFileURLs = false
        super.load()
        // Applied after super.load so these values follow whatever the bridge set while loading.
        WebView.setWebContentsDebuggingEnabled(false)
        webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        webView.settings.setGeolocationEnabled(false)
        webView.settings.javaScriptCanOpenWindowsAutomatically = false
        webView.settings.setSupportMultipleWindows(false)
        // Remove these JavaScript interfaces from the WebView.
        listOf(
            "androidBridge",
            "searchBoxJavaBridge_",
            "accessibility",
            "accessibilityTraversal",
            "CapacitorCookiesAndroidInterface",
        ).forEach(webView::removeJavascriptInterface)
        bridge.setWebViewClient(object : BridgeWebViewClient(bridge) {
            override fun shouldInterceptRequest(
                view: WebView,
                request: WebResourceRequest,
            ): WebResourceResponse? {
                // Checked for every host, so a ".." segment or the reserved prefix gets 403 even
                // on outside URLs.
                if (!AssetPolicy.allowedPath(request.url.path)) return denied()
                val url = request.url.toString()
                val local = isLocal(url)
                // Same host but another scheme, a port or user info is refused; for example, HOST
                // with ":443" written has port 443, not -1, so it is not local and gets 403.
                if (request.url.host == HOST && !local) return denied()
                if (!local) {
                    // Other origins are left to the bridge client's own handling.
                    return super.shouldInterceptRequest(view, request)
                }
                // A local URL the bridge cannot serve gets 403 instead of falling through to a
                // network fetch.
                return super.shouldInterceptRequest(view, request) ?: denied()
            }

            // no-store keeps the refusal out of the cache.
            private fun denied(): WebResourceResponse {
                return WebResourceResponse(
                    "text/plain",
                    "UTF-8",
                    403,
                    "Forbidden",
                    mapOf("Cache-Control" to "no-store"),
                    "Bundled resource unavailable".byteInputStream(),
                )
            }

            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest,
            ): Boolean {
                val url = request.url.toString()
                // Returning false lets the WebView navigate; every non-local URL returns true and
                // never loads inside the app.
                if (isLocal(url)) return false
                // Only a tapped https link in the top frame goes to an outside app; script-driven
                // or frame navigations are dropped, as is a link no app can open.
                if (request.isForMainFrame && request.hasGesture() && request.url.scheme == "https") {
                    try {
                        startActivity(
                            Intent(Intent.ACTION_VIEW, request.url)
                                .addCategory(Intent.CATEGORY_BROWSABLE),
                        )
                    } catch (_: ActivityNotFoundException) {
                    }
                }
                return true
            }

            @Deprecated("Legacy WebView callback")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // The older callback applies the same local rule but never starts an outside app.
                return !isLocal(url)
            }

            // Uri port is -1 only when no port is written, so even an explicit default port makes
            // a URL non-local.
            private fun isLocal(url: String): Boolean {
                val uri = Uri.parse(url)
                return uri.scheme == "https" &&
                    uri.host == HOST &&
                    uri.port == -1 &&
                    uri.userInfo == null
            }
        })
        // Reopened only once the restricted client is installed.
        webView.settings.blockNetworkLoads = false

        val content = findViewById<View>(android.R.id.content)
        // Pads by the union of bars, cutout and keyboard, and consuming the insets keeps child
        // views from applying them a second time.
        ViewCompat.setOnApplyWindowInsetsListener(content) { view, insets ->
            val bars =
                insets.getInsets(
                    WindowInsetsCompat.Type.systemBars() or
                        WindowInsetsCompat.Type.displayCutout() or
                        WindowInsetsCompat.Type.ime(),
                )
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
            WindowInsetsCompat.CONSUMED
        }
        // Starts the first inset pass now that the listener exists.
        ViewCompat.requestApplyInsets(content)
    }
}
