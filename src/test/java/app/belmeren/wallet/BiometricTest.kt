/*
 * Drives the biometric plugin end to end under Robolectric. Each test launches the activity
 * through Page, posts plugin calls as the page's script would, and plays the user with the static
 * controls of ShadowCryptoBiometricPrompt. Evaluate answers only after the prompt is succeeded or
 * failed, so a test starts it with send, waits for the prompt, acts, then collects the answer. The
 * key made by create is read back from AndroidKeyStore, so a released secret can be checked
 * against a real HMAC.
 */
package app.belmeren.wallet

import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.util.Base64
import app.belmeren.wallet.stubs.ShadowCryptoBiometricPrompt
import com.getcapacitor.JSObject
import java.security.KeyStore
import javax.crypto.Mac
import javax.crypto.SecretKey
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager

@RunWith(RobolectricTestRunner::class)
class BiometricTest {
    private val page = Page()
    /**
     * Aliases are a fixed prefix plus 32 lowercase hex digits; the last test shows that another
     * prefix or uppercase digits are refused.
     */
    private val alias = "belmeren-unlock-" + "0123456789abcdef".repeat(2)
    /**
     * A 32-hex-digit request id; cancel ends a prompt only when it is given this same id.
     */
    private val request = "fedcba9876543210".repeat(2)
    /**
     * Base64 of the 32 bytes 0 to 31, which is a 44-character string with no line breaks.
     */
    private val salt = Base64.encodeToString(ByteArray(32) { it.toByte() }, Base64.NO_WRAP)
    private val sensor =
        Shadow.extract<ShadowBiometricManager>(page.activity.getSystemService(BiometricManager::class.java))

    /**
     * The shadow's current prompt is static and outlives a test, so it is cleared first. The
     * sensor then reports a strong biometric that can authenticate.
     */
    init {
        ShadowCryptoBiometricPrompt.reset()
        sensor.setCanAuthenticate(true)
        sensor.setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG)
    }

    private fun options(alias: String = this.alias) = JSObject().put("alias", alias)

    private fun call(method: String, options: JSObject = options()) = page.call("BelmerenBiometric", method, options)

    /** Starts evaluate and returns its call id once the prompt shows. */
    private fun prompt(options: JSObject = options().put("salt", salt).put("request", request)): String {
        val id = page.send("BelmerenBiometric", "evaluate", options)
        // The plugin answers on its own thread, so the main looper is run in 5 ms steps until the
        // prompt appears, for at most ten seconds.
        val deadline = System.currentTimeMillis() + 10_000
        while (ShadowCryptoBiometricPrompt.showing() == null && System.currentTimeMillis() < deadline) {
            page.runMain()
            Thread.sleep(5)
        }
        assertNotNull("no prompt", ShadowCryptoBiometricPrompt.showing())
        return id
    }

    private fun code(answer: JSObject) = answer.getJSObject("error")!!.getString("code")

    @Test
    fun fingerprintUnlocksTheSaltsHmac() {
        assertTrue(call("available").getJSObject("data")!!.getBoolean("available"))
        assertTrue(call("create").getBoolean("success"))
        val id = prompt(options().put("salt", salt).put("title", "Open Belmeren").put("cancel", "PIN instead"))
        assertEquals("Open Belmeren", ShadowCryptoBiometricPrompt.showing()!!.title)
        assertEquals("PIN instead", ShadowCryptoBiometricPrompt.showing()!!.negativeButtonText)
        ShadowCryptoBiometricPrompt.succeed()
        val secret = page.answer(id).getJSObject("data")!!.getString("secret")

        val key = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.getKey(alias, null) as SecretKey
        // The expected secret is HMAC-SHA256 of the decoded salt under the stored key, encoded
        // back without wrapping.
        val expected = Mac.getInstance("HmacSHA256").apply { init(key) }.doFinal(Base64.decode(salt, 0))
        assertEquals(Base64.encodeToString(expected, Base64.NO_WRAP), secret)
        // A second unlock of the same salt must give the same secret, because the key is
        // unchanged.
        val again = prompt()
        ShadowCryptoBiometricPrompt.succeed()
        assertEquals(secret, page.answer(again).getJSObject("data")!!.getString("secret"))

        call("remove")
        // With the key removed, evaluate fails at once with KEY_INVALIDATED and shows no prompt,
        // so call can simply wait for the answer.
        assertEquals("KEY_INVALIDATED", code(call("evaluate", options().put("salt", salt))))
    }

    @Test
    fun promptErrorsAndLabels() {
        call("create")
        // A blank title and an 81-character cancel label are both replaced by the default labels
        // checked below.
        val blank = prompt(options().put("salt", salt).put("title", "  ").put("cancel", "x".repeat(81)))
        assertEquals("Unlock your wallet", ShadowCryptoBiometricPrompt.showing()!!.title)
        assertEquals("Use password", ShadowCryptoBiometricPrompt.showing()!!.negativeButtonText)
        ShadowCryptoBiometricPrompt.fail(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED)
        assertEquals("CANCELLED", code(page.answer(blank)))
        val locked = prompt()
        // A lockout is expected to come back as UNAVAILABLE, not as CANCELLED.
        ShadowCryptoBiometricPrompt.fail(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT)
        assertEquals("UNAVAILABLE", code(page.answer(locked)))
    }

    @Test
    fun cancelEndsOnlyTheMatchingPrompt() {
        call("create")
        val id = prompt()
        // A request that is not hex is INVALID. A well-formed id of some other prompt succeeds but
        // leaves the showing prompt open.
        assertEquals("INVALID", code(call("cancel", JSObject().put("request", "not-hex"))))
        assertTrue(call("cancel", JSObject().put("request", "0".repeat(32))).getBoolean("success"))
        assertNotNull(ShadowCryptoBiometricPrompt.showing())
        assertTrue(call("cancel", JSObject().put("request", request)).getBoolean("success"))
        assertEquals("CANCELLED", code(page.answer(id)))
        assertNull(ShadowCryptoBiometricPrompt.showing())
    }

    @Test
    fun badInputsAndMissingPartsAreRefused() {
        assertEquals("INVALID", code(call("create", options("qkeep-unlock-" + "0".repeat(32)))))
        assertEquals("INVALID", code(call("remove", options("belmeren-unlock-" + "A".repeat(32)))))
        // Before create there is no key, so evaluate reports KEY_INVALIDATED.
        assertEquals("KEY_INVALIDATED", code(call("evaluate", options().put("salt", salt))))
        call("create")
        // Dropping four characters leaves 40 base64 characters, which decode to 30 bytes instead
        // of 32, so the salt is refused. A call with no salt at all is INVALID too.
        assertEquals("INVALID", code(call("evaluate", options().put("salt", salt.substring(4)))))
        assertEquals("INVALID", code(call("evaluate", options())))
        sensor.setCanAuthenticate(false)
        assertFalse(call("available").getJSObject("data")!!.getBoolean("available"))
    }
}
