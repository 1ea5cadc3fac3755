/*
 * getInstance returns a controller that ignores the client and throws for worker settings, which
 * the platform provides.
 */
package app.belmeren.wallet.stubs

import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.ServiceWorkerWebSettings
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Host stand-in: Robolectric's WebView has no provider, so ServiceWorkerController.getInstance(),
 * which Capacitor's Bridge calls at start, would throw. This one takes the client and runs no
 * service workers.
 */
@Implements(ServiceWorkerController::class)
class ShadowServiceWorkerController {
    companion object {
        @JvmStatic
        @Implementation
        fun getInstance(): ServiceWorkerController = NoServiceWorkers
    }

    private object NoServiceWorkers : ServiceWorkerController() {
        override fun getServiceWorkerWebSettings(): ServiceWorkerWebSettings =
            throw UnsupportedOperationException("not in the stand-in")

        override fun setServiceWorkerClient(client: ServiceWorkerClient?) {}
    }
}
