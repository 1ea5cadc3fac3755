/*
 * Installs the key store provider and a WebView package, then starts MainActivity from a launcher
 * intent through its full lifecycle.
 */
package app.belmeren.wallet.stubs

import android.content.Intent
import android.content.pm.PackageInfo
import app.belmeren.wallet.MainActivity
import java.security.Security
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowWebView

/**
 * The host's part of a start under Robolectric: what a phone has and Robolectric lacks (a key
 * store, an installed WebView package), then MainActivity launched as the launcher does.
 */
object Host {
    fun launch(): ActivityController<MainActivity> {
        // Security is JVM-wide, while the provider class belongs to this sandbox.
        Security.removeProvider(AndroidKeyStoreProvider.NAME)
        Security.addProvider(AndroidKeyStoreProvider())
        ShadowWebView.setCurrentWebViewPackage(
            PackageInfo().apply {
                packageName = "com.google.android.webview"
                versionName = "138.0.7204.179"
            },
        )
        val launcher = Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName("app.belmeren.wallet", MainActivity::class.java.name)
        return Robolectric.buildActivity(MainActivity::class.java, launcher).setup()
    }
}
