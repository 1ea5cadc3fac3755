/*
 * Checks the clipboard plugin against Robolectric's clipboard. A copy is marked sensitive and
 * labelled, and a given lifetime clears it later as a main-looper task. pass runs that task by
 * moving the looper's clock forward.
 */
package app.belmeren.wallet

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import com.getcapacitor.JSObject
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowClipboardManager
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ClipboardTest {
    private val page = Page()
    private val clipboard =
        RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

    /**
     * When expireMs is null it is left out of the options, so the plugin sees no lifetime.
     */
    private fun copy(text: String, expireMs: Int? = null) =
        page.call("BelmerenClipboard", "copy", JSObject().put("text", text).apply { expireMs?.let { put("expireMs", it) } })

    private fun text() = clipboard.primaryClip?.getItemAt(0)?.text?.toString()

    private fun pass(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun copyIsSensitiveAndClearedWhenItExpires() {
        assertTrue(copy("seed words", 30_000).getBoolean("success"))
        val description = clipboard.primaryClipDescription!!
        assertEquals("seed words", text())
        assertTrue(description.extras.getBoolean(ClipDescription.EXTRA_IS_SENSITIVE))
        assertTrue(description.label.startsWith("Belmeren "))
        // At 29,999 ms the copy is still there, and one more millisecond clears it, so the clear
        // falls exactly at the given lifetime.
        pass(29_999)
        assertEquals("seed words", text())
        pass(1)
        assertFalse(clipboard.hasPrimaryClip())
    }

    @Test
    fun lifetimeOutsideOneMsToTenMinutesLeavesTheCopy() {
        // No lifetime, zero and 600,001 ms all keep the copy past 700 seconds. 600,000 ms, the
        // largest lifetime accepted, clears on time.
        for (expireMs in listOf(null, 0, 600_001)) {
            copy("address", expireMs)
            pass(700_000)
            assertEquals("address", text())
        }
        copy("address", 600_000)
        pass(600_000)
        assertFalse(clipboard.hasPrimaryClip())
    }

    @Test
    fun expiryClearsOnlyWhatIsStillOurs() {
        copy("first", 30_000)
        pass(10_000)
        // A later copy without a lifetime must not be wiped by the first copy's clear, which is
        // still pending.
        copy("second")
        pass(30_000)
        assertEquals("second", text())

        copy("third", 30_000)
        // Text the user placed there in the meantime must survive the pending clear.
        clipboard.setPrimaryClip(ClipData.newPlainText("notes", "the user's own"))
        pass(30_000)
        assertEquals("the user's own", text())
    }

    @Test
    fun emptyTextClearsAndOverlongTextIsRefused() {
        copy("address")
        // 65,537 characters are refused and the old copy stays, while 65,536 characters are
        // accepted.
        val refused = copy("x".repeat(65_537))
        assertEquals("INVALID", refused.getJSObject("error")!!.getString("code"))
        assertEquals("address", text())
        assertTrue(copy("x".repeat(65_536)).getBoolean("success"))
        // Empty text clears the clipboard instead of copying.
        copy("")
        assertFalse(clipboard.hasPrimaryClip())
    }

    @Test
    fun destroyDropsPendingClearsAndTheListener() {
        copy("seed words", 30_000)
        page.controller.pause().stop().destroy()
        pass(30_000)
        assertEquals("seed words", text())
        // Robolectric keeps clipboard listeners in a static field. It must be empty after destroy,
        // which shows the plugin removed its primary-clip listener.
        assertTrue(ReflectionHelpers.getStaticField<Collection<*>>(ShadowClipboardManager::class.java, "listeners").isEmpty())
    }
}
