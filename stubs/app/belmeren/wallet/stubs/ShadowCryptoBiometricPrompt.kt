/*
 * Replaces BiometricPrompt.authenticate so that a test decides the outcome. One static session
 * holds the last call's CryptoObject, executor and callback until succeed, fail or the cancel
 * signal ends it.
 */
package app.belmeren.wallet.stubs

import android.hardware.biometrics.BiometricPrompt
import android.os.CancellationSignal
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from

/**
 * Host stand-in for the fingerprint sensor's side of the framework BiometricPrompt. Robolectric's
 * own shadow answers success without the CryptoObject, so nothing could be signed; this one keeps
 * the CryptoObject it was given and answers with it. Its statics play the user; a cancelled
 * signal ends the prompt with ERROR_CANCELED, as the system does.
 */
@Implements(BiometricPrompt::class)
class ShadowCryptoBiometricPrompt {
    @RealObject
    private lateinit var real: BiometricPrompt

    @Implementation
    protected fun authenticate(
        crypto: BiometricPrompt.CryptoObject,
        cancel: CancellationSignal,
        executor: Executor,
        callback: BiometricPrompt.AuthenticationCallback,
    ) {
        // Unlike the platform, no dialog is shown and no sensor is read. A new call simply
        // replaces any open session.
        val session = Session(real, crypto, executor, callback)
        current = session
        cancel.setOnCancelListener {
            if (current === session) {
                current = null
                executor.execute {
                    callback.onAuthenticationError(BiometricPrompt.BIOMETRIC_ERROR_CANCELED, "Canceled")
                }
            }
        }
    }

    private class Session(
        val prompt: BiometricPrompt,
        val crypto: BiometricPrompt.CryptoObject,
        val executor: Executor,
        val callback: BiometricPrompt.AuthenticationCallback,
    )

    companion object {
        private var current: Session? = null

        /** The prompt on screen, or null. */
        @JvmStatic
        fun showing(): BiometricPrompt? = current?.prompt

        /** The user's finger is accepted: the callback gets the prompt's own CryptoObject. */
        @JvmStatic
        fun succeed() {
            val session = end()
            val result = ReflectionHelpers.callConstructor(
                BiometricPrompt.AuthenticationResult::class.java,
                from(BiometricPrompt.CryptoObject::class.java, session.crypto),
                from(Int::class.javaPrimitiveType, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC),
            )
            session.executor.execute { session.callback.onAuthenticationSucceeded(result) }
        }

        /** The prompt ends with this error code, as a user's cancel or a sensor fault does. */
        @JvmStatic
        fun fail(code: Int) {
            val session = end()
            session.executor.execute { session.callback.onAuthenticationError(code, "Error $code") }
        }

        private fun end(): Session = checkNotNull(current) { "no prompt is showing" }.also { current = null }

        /** Robolectric resets only its own shadows between tests; a test calls this. */
        @JvmStatic
        fun reset() {
            current = null
        }
    }
}
