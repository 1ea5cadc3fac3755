/*
 * Gives tests the page's side of the Capacitor bridge. send builds the JSON message of a plugin
 * call and posts it to the bridge's message handler. runMain steps the main looper and collects
 * each script the bridge evaluates back into the WebView. answer pairs the two by callback id, so
 * a test can send now and read the answer later.
 */
package app.belmeren.wallet

import android.os.Looper
import app.belmeren.wallet.stubs.Host
import com.getcapacitor.JSObject
import com.getcapacitor.MessageHandler
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/**
 * Plays the bundled page of a launched MainActivity: hands the bridge the message that
 * native-bridge.js posts for a plugin call, and reads the answers the bridge sends back to the
 * WebView (window.Capacitor.fromNative(...)).
 */
class Page {
    /**
     * Each Page launches its own MainActivity through Host.
     */
    val controller = Host.launch()
    val activity: MainActivity get() = controller.get()
    private val answers = mutableMapOf<String, JSObject>()
    private var calls = 0

    fun send(plugin: String, method: String, options: JSObject = JSObject()): String {
        // Ids run call0, call1 and so on, so they are unique within one Page.
        val id = "call${calls++}"
        val message = JSObject()
            .put("type", "message")
            .put("callbackId", id)
            .put("pluginId", plugin)
            .put("methodName", method)
            .put("options", options)
        // The handler is private to the bridge, so it is reached by reflection.
        ReflectionHelpers.getField<MessageHandler>(activity.bridge, "msgHandler").postMessage(message.toString())
        return id
    }

    /** The answer to call [id]; the plugin runs on its own thread, so the main looper is run until it shows. */
    fun answer(id: String): JSObject {
        val deadline = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < deadline) {
            runMain()
            // remove makes each answer readable only once.
            answers.remove(id)?.let { return it }
            Thread.sleep(5)
        }
        throw AssertionError("no answer to $id")
    }

    fun call(plugin: String, method: String, options: JSObject = JSObject()) = answer(send(plugin, method, options))

    /** Runs the main looper's due tasks one by one, keeping every answer sent on the way. */
    fun runMain() {
        val looper = shadowOf(Looper.getMainLooper())
        val webView = shadowOf(activity.bridge.webView)
        while (true) {
            // Only the last evaluated script is visible, so it is read after every single task.
            // Running the looper to idle in one go would lose all but the last answer.
            val script = webView.lastEvaluatedJavascript.orEmpty()
            if (script.startsWith(PREFIX)) {
                val answer = JSObject(script.removePrefix(PREFIX).removeSuffix(")"))
                answers[answer.getString("callbackId")!!] = answer
            }
            if (looper.isIdle) return
            looper.runOneTask()
        }
    }

    private companion object {
        const val PREFIX = "window.Capacitor.fromNative("
    }
}
