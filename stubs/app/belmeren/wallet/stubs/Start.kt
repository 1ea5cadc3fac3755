package app.belmeren.wallet.stubs

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The README's start command (mvn test -Dtest=Start): starts the app in its host here,
 * Robolectric, and prints what the WebView loaded. Not one of the tests.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val activity = Host.launch().get()
        println("MainActivity started; the WebView loaded ${shadowOf(activity.bridge.webView).lastLoadedUrl}")
    }
}
