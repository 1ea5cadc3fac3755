/*
 * Lets JavaScript derive a secret from an Android Keystore HMAC-SHA256 key that only works after a
 * strong biometric check. create makes the key under a checked alias, and remove deletes it.
 * evaluate shows a biometric prompt bound to a Mac on that key, then returns the HMAC of a 32-byte
 * salt as Base64. The prompt, its optional request id and a per-prompt token are shared fields.
 * They are set on the UI thread when a prompt starts, cancel and handleOnDestroy read them, and
 * each prompt's callback clears them only while its own token is still current.
 */
package app.belmeren.wallet

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.util.Base64
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.security.KeyStore
import javax.crypto.KeyGenerator
import javax.crypto.Mac
import javax.crypto.SecretKey

@CapacitorPlugin(name = "BelmerenBiometric")
class BelmerenBiometric : Plugin() {
    /**
     * Set together with promptRequest and promptToken just before authenticate, and cleared
     * together by settled or handleOnDestroy.
     */
    private var prompt: BiometricPrompt? = null
    private var promptRequest: String? = null
    /**
     * Marks the active prompt and is compared by reference, so a late callback from an older
     * prompt cannot clear a newer prompt's state.
     */
    private var promptToken: Any? = null
    /**
     * Example: "belmeren-unlock-" plus exactly 32 lowercase hex characters. Uppercase hex fails.
     */
    private val aliasPattern = Regex("^belmeren-unlock-[0-9a-f]{32}$")
    /**
     * A request id that does not match is treated as absent by evaluate and refused by cancel.
     */
    private val requestPattern = Regex("^[0-9a-f]{32}$")

    private fun keyStore(): KeyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    private fun alias(call: PluginCall): String? {
        return call.getString("alias")?.takeIf(aliasPattern::matches)
    }

    /**
     * Uses the argument only if it is 1 to 80 characters after trimming; longer text is replaced
     * rather than cut, so an 81-character title shows the fallback.
     */
    private fun text(call: PluginCall, name: String, fallback: String): String {
        return call.getString(name)?.trim()?.takeIf { it.isNotEmpty() && it.length <= 80 }
            ?: fallback
    }

    @PluginMethod
    fun available(call: PluginCall) {
        // True only when strong biometrics are present and enrolled; weak biometrics or a device
        // credential alone give false.
        val available = BiometricManager.from(context)
            .canAuthenticate(
                BiometricManager.Authenticators.BIOMETRIC_STRONG,
            ) == BiometricManager.BIOMETRIC_SUCCESS
        call.resolve(JSObject().put("available", available))
    }

    @PluginMethod
    fun create(call: PluginCall) {
        val alias = alias(call) ?: return call.reject("Invalid key name", "INVALID")
        try {
            // The key can sign only after a strong biometric check, and enrolling a new biometric
            // permanently invalidates it, which evaluate reports as KEY_INVALIDATED.
            val spec = KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_SIGN,
            )
                .setUserAuthenticationRequired(true)
                .setInvalidatedByBiometricEnrollment(true)
            // A timeout of 0 on API 30 and later, or -1 on older versions, demands a fresh check
            // for every use of the key, so evaluate must pass the Mac through a CryptoObject.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                spec.setUserAuthenticationParameters(
                    0,
                    KeyProperties.AUTH_BIOMETRIC_STRONG,
                )
            } else {
                @Suppress("DEPRECATION")
                spec.setUserAuthenticationValidityDurationSeconds(-1)
            }
            KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_HMAC_SHA256, "AndroidKeyStore")
                .apply { init(spec.build()) }
                .generateKey()
            call.resolve()
        } catch (_: Exception) {
            call.reject("Could not create the unlock key", "UNAVAILABLE")
        }
    }

    @PluginMethod
    fun evaluate(call: PluginCall) {
        val alias = alias(call) ?: return call.reject("Invalid key name", "INVALID")
        // An undecodable string becomes an empty array and fails the size check below; 32 bytes
        // encode to 44 Base64 characters with one padding sign.
        val salt = try {
            Base64.decode(call.getString("salt").orEmpty(), Base64.NO_WRAP)
        } catch (_: IllegalArgumentException) {
            ByteArray(0)
        }
        if (salt.size != 32) return call.reject("Invalid salt", "INVALID")

        // Initialising the Mac is where a key invalidated by new enrollment throws; after the
        // entry is deleted, later calls take the null-key branch until create runs again.
        val mac = try {
            val key = keyStore().getKey(alias, null) as? SecretKey
                ?: return call.reject("The unlock key is gone", "KEY_INVALIDATED")
            Mac.getInstance("HmacSHA256").apply { init(key) }
        } catch (_: KeyPermanentlyInvalidatedException) {
            runCatching { keyStore().deleteEntry(alias) }
            return call.reject("Biometrics changed on this phone", "KEY_INVALIDATED")
        } catch (_: Exception) {
            return call.reject("Biometric unlock is unavailable", "UNAVAILABLE")
        }

        val activity = activity
            ?: return call.reject("Biometric unlock is unavailable", "UNAVAILABLE")
        val title = text(call, "title", "Unlock your wallet")
        val cancelLabel = text(call, "cancel", "Use password")
        // May be null, and cancel always compares against a non-null id, so a prompt started
        // without a valid id cannot be stopped through cancel.
        val requestId = call.getString("request")?.takeIf(requestPattern::matches)
        // BiometricPrompt is built and shown on the UI thread, and the shared fields are written
        // there as well.
        activity.runOnUiThread {
            val completionToken = Any()
            val prompt = BiometricPrompt(
                activity,
                ContextCompat.getMainExecutor(context),
                object : BiometricPrompt.AuthenticationCallback() {
                    // Clears the pending prompt state only if it still belongs to this prompt.
                    private fun settled() {
                        if (promptToken === completionToken) {
                            this@BelmerenBiometric.prompt = null
                            promptRequest = null
                            promptToken = null
                        }
                    }

                    // onAuthenticationFailed is not overridden, so a rejected finger leaves the
                    // prompt open and the call pending until success or an error.
                    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                        settled()
                        try {
                            // The Mac in the result is the one this prompt authorised; a result
                            // without it is reported as UNAVAILABLE.
                            val output = result.cryptoObject?.mac?.doFinal(salt)
                                ?: return call.reject("Biometric unlock is unavailable", "UNAVAILABLE")
                            call.resolve(JSObject().put("secret", Base64.encodeToString(output, Base64.NO_WRAP)))
                            // Zeroes the raw HMAC bytes after the Base64 copy has been sent.
                            output.fill(0)
                        } catch (_: Exception) {
                            call.reject("Biometric unlock is unavailable", "UNAVAILABLE")
                        }
                    }

                    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                        settled()
                        // These three codes mean the prompt was dismissed; every other code, such
                        // as lockout, maps to UNAVAILABLE.
                        if (
                            errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON ||
                            errorCode == BiometricPrompt.ERROR_USER_CANCELED ||
                            errorCode == BiometricPrompt.ERROR_CANCELED
                        ) {
                            call.reject("Cancelled", "CANCELLED")
                        } else {
                            call.reject("Biometric check failed", "UNAVAILABLE")
                        }
                    }
                },
            )
            val info = BiometricPrompt.PromptInfo.Builder()
                .setTitle(title)
                .setNegativeButtonText(cancelLabel)
                .setAllowedAuthenticators(
                    BiometricManager.Authenticators.BIOMETRIC_STRONG,
                )
                .setConfirmationRequired(false)
                .build()
            // Stored only now, so a cancel that arrives earlier finds no matching request and
            // simply resolves.
            this.prompt = prompt
            promptRequest = requestId
            promptToken = completionToken
            prompt.authenticate(info, BiometricPrompt.CryptoObject(mac))
        }
    }

    @PluginMethod
    fun cancel(call: PluginCall) {
        val request = call.getString("request")?.takeIf(requestPattern::matches)
            ?: return call.reject("Invalid request", "INVALID")
        // Runs on the main thread, where the prompt fields are written, and resolves whether or
        // not a prompt was cancelled.
        bridge.executeOnMainThread {
            if (request == promptRequest) prompt?.cancelAuthentication()
            call.resolve()
        }
    }

    override fun handleOnDestroy() {
        prompt?.cancelAuthentication()
        prompt = null
        promptRequest = null
        promptToken = null
    }

    @PluginMethod
    fun remove(call: PluginCall) {
        val alias = alias(call) ?: return call.reject("Invalid key name", "INVALID")
        // Errors, including a missing entry, are ignored, so remove always resolves.
        runCatching { keyStore().deleteEntry(alias) }
        call.resolve()
    }

}
