package app.belmeren.wallet

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PersistableBundle

import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

/// Guarded clipboard copies.  A copy is marked sensitive so keyboard
/// suggestion bars hide it, and when a lifetime is given it is removed
/// afterwards, but only if it is still ours, so we never erase something
/// the user copied since.
@CapacitorPlugin(name = "BelmerenClipboard")
class BelmerenClipboard : Plugin() {
    private val main = Handler(Looper.getMainLooper())
    private var listener: ClipboardManager.OnPrimaryClipChangedListener? = null
    private var owned: String? = null

    @PluginMethod
    fun copy(call: PluginCall) {
        val text = call.getString("text") ?: ""
        // Without expireMs the lifetime is 0, which leaves the copy in place with no clear
        // scheduled.
        val expireMs = call.getInt("expireMs") ?: 0
        // The limit counts UTF-16 chars, not bytes.
        if (text.length > MAX_TEXT) {
            call.reject("Text too long", "INVALID")
            return
        }
        val manager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The copy, its ownership changes and the delayed clear all run on the main looper, one
        // after another, so owned is never written by two of them at once.
        main.post {
            try {
                if (text.isEmpty()) {
                    // Empty text clears the clipboard.
                    owned = null
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        manager.clearPrimaryClip()
                    } else {
                        // Before API 28 there is no clearPrimaryClip, so an empty plain-text clip
                        // overwrites the contents instead.
                        manager.setPrimaryClip(ClipData.newPlainText("", ""))
                    }
                    call.resolve()
                    return@post
                }

                // Unique label per copy marks ownership for the clearer.
                val label = "Belmeren ${System.nanoTime()}"
                val clip = ClipData.newPlainText(label, text)
                clip.description.extras = PersistableBundle().apply {
                    putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true)
                }
                // Drop any earlier ownership before publishing the new clip.
                owned = null
                manager.setPrimaryClip(clip)

                // Only lifetimes from 1 ms to 600000 ms (ten minutes) schedule a clear; zero,
                // negative or longer values leave the copy in place.
                if (expireMs in 1..600_000) {
                    owned = label
                    watch(manager, label)
                    // Example: copy A with 30000 ms, then copy B 10 s later. A's clear fires at 30
                    // s, sees that owned holds B's label and leaves B alone.
                    main.postDelayed({ clearIfOwned(manager, label) }, expireMs.toLong())
                }
                call.resolve()
            } catch (_: Exception) {
                call.reject("Could not copy", "UNAVAILABLE")
            }
        }
    }

    private fun watch(manager: ClipboardManager, label: String) {
        // Only one listener is registered at a time; the one from the previous copy is removed
        // first.
        listener?.let { manager.removePrimaryClipChangedListener(it) }
        val fresh = ClipboardManager.OnPrimaryClipChangedListener {
            // An unreadable description gives null, which leaves ownership as it is.
            val current = try { manager.primaryClipDescription?.label?.toString() } catch (_: Exception) { null }
            // Label of something else: future clears must keep hands off.
            if (current != null && current != owned) owned = null
        }
        listener = fresh
        manager.addPrimaryClipChangedListener(fresh)
    }

    private fun clearIfOwned(manager: ClipboardManager, label: String) {
        if (owned != label) return
        val current = try { manager.primaryClipDescription?.label?.toString() } catch (_: Exception) { null }
        try {
            // A clip whose label cannot be read is cleared too; only a different, readable label
            // spares it.
            if (current == null || current == label) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    manager.clearPrimaryClip()
                } else {
                    manager.setPrimaryClip(ClipData.newPlainText("", ""))
                }
            }
            owned = null
        } catch (_: Exception) {
            // Ownership ends even when clearing fails.
            owned = null
        }
    }

    override fun handleOnDestroy() {
        listener?.let {
            val manager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            manager.removePrimaryClipChangedListener(it)
        }
        // This also drops pending delayed clears, so none of them runs after destroy.
        main.removeCallbacksAndMessages(null)
    }

    companion object {
        const val MAX_TEXT = 65536
    }
}
