/*
 * Exercises the PIN plugin through Page. A six-digit PIN guards a 32-byte secret, which is kept as
 * a blob file and a counter of remaining tries in the no-backup folder, beside an AndroidKeyStore
 * key under the same alias. Tests inspect those files and the key directly to check what each call
 * leaves behind.
 */
package app.belmeren.wallet

import com.getcapacitor.JSObject
import java.io.File
import java.security.KeyStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PinTest {
    private val page = Page()
    private val alias = "belmeren-pin-" + "0123456789abcdef".repeat(2)
    private val dir = File(page.activity.noBackupFilesDir, "belmeren-pin")
    private val blob = File(dir, "$alias.blob")
    /**
     * The counter file holds the remaining tries as decimal text.
     */
    private val counter = File(dir, "$alias.remaining")

    private fun pin(method: String, pin: String? = null, alias: String = this.alias) =
        page.call("BelmerenPin", method, JSObject().put("alias", alias).apply { pin?.let { put("pin", it) } })

    private fun JSObject.data() = getJSObject("data")!!

    private fun JSObject.error() = getJSObject("error")!!

    private val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    private fun deviceKey() = keyStore.getKey(alias, null)

    @Test
    fun pinKeepsTheSecretBehindSixDigits() {
        assertTrue(pin("available").data().getBoolean("available"))
        val secret = pin("create", "246810").data().getString("secret")!!
        assertEquals(32, android.util.Base64.decode(secret, 0).size)
        // The blob's size and the starting count of five tries are pinned exactly as the plugin
        // writes them.
        assertEquals(77, blob.readBytes().size)
        assertEquals("5", counter.readText())

        // One wrong PIN leaves 4 tries. The right PIN afterwards restores the count to 5, as
        // status shows.
        assertEquals(4, pin("evaluate", "111111").error().getJSObject("data")!!.getInt("remaining"))
        assertEquals(secret, pin("evaluate", "246810").data().getString("secret"))
        val status = pin("status").data()
        assertTrue(status.getBoolean("exists"))
        assertEquals(5, status.getInt("remaining"))

        // Remove deletes the blob, the counter and the key.
        assertTrue(pin("remove").getBoolean("success"))
        assertFalse(pin("status").data().getBoolean("exists"))
        assertFalse(blob.exists() || counter.exists())
        assertNull(deviceKey())
    }

    @Test
    fun fifthWrongPinLocksAndWipes() {
        pin("create", "246810")
        // Wrong PINs count down 4, 3, 2, 1. The fifth gives PIN_LOCKED and removes everything, so
        // even the right PIN then finds nothing.
        for (remaining in 4 downTo 1) {
            val wrong = pin("evaluate", "000000").error()
            assertEquals("WRONG_PIN", wrong.getString("code"))
            assertEquals(remaining, wrong.getJSObject("data")!!.getInt("remaining"))
        }
        assertEquals("PIN_LOCKED", pin("evaluate", "000000").error().getString("code"))
        assertFalse(blob.exists() || counter.exists())
        assertNull(deviceKey())
        assertEquals("NOT_FOUND", pin("evaluate", "246810").error().getString("code"))
    }

    @Test
    fun partOfASetUpIsNotFoundAndWiped() {
        assertEquals("NOT_FOUND", pin("evaluate", "246810").error().getString("code"))
        pin("create", "246810")
        // With only the key gone, evaluate reports NOT_FOUND and deletes the leftover files.
        keyStore.deleteEntry(alias)
        assertEquals("NOT_FOUND", pin("evaluate", "246810").error().getString("code"))
        assertFalse(blob.exists() || counter.exists())
    }

    @Test
    fun badAliasOrPinIsInvalid() {
        for (bad in listOf("qkeep-pin-" + "0".repeat(32), "belmeren-pin-" + "A".repeat(32))) {
            assertEquals("INVALID", pin("create", "246810", bad).error().getString("code"))
            assertEquals("INVALID", pin("status", alias = bad).error().getString("code"))
        }
        // Five digits and a non-digit are both refused, and a refused create writes no blob.
        for (bad in listOf("12345", "12345a")) {
            assertEquals("INVALID", pin("create", bad).error().getString("code"))
        }
        assertFalse(blob.exists())
    }
}
