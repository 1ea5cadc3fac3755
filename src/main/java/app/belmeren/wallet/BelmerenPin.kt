/*
 * Runs PIN setup, unlock, removal and status checks for each alias on one background thread, so
 * the file and keystore steps for an alias never interleave. create makes a fresh device key,
 * derives the sealing key through sealingKey, and writes the attempt counter before the blob.
 * evaluate spends one attempt before it tries to decrypt, and restores the full count only on
 * success. forget is the shared reset path: every method calls it when an alias's state is
 * incomplete, exhausted or being replaced.
 */
package app.belmeren.wallet

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import android.util.Base64

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

import java.io.File
import java.security.KeyStore
import java.security.SecureRandom
import java.util.concurrent.Executors

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.Mac
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/// PIN-gated storage of a random 32-byte secret.
///
/// The secret is sealed with AES-GCM under a key derived from the
/// six-digit PIN (PBKDF2-SHA256) and bound to this device by an
/// HMAC-SHA256 key in the Android Keystore (StrongBox where available).
/// A brute-forced PIN is therefore useless without this device.
///
/// The sealed blob lives in no-backup storage as belmeren-pin/<alias>.blob,
/// beside <alias>.remaining, which counts the attempts left; running out
/// wipes the blob, the counter and the device key.
///
/// Blob — 77 bytes: byte 0 version; 1..17 PBKDF2 salt; 17..29 GCM iv;
/// 29..77 GCM ciphertext+tag.
@CapacitorPlugin(name = "BelmerenPin")
class BelmerenPin : Plugin() {
    /**
     * The alias must be the fixed prefix plus 32 lowercase hex digits, so it holds no path
     * separator when it becomes a file name.
     */
    private val aliasPattern = Regex("^belmeren-pin-[0-9a-f]{32}$")
    private val pinPattern = Regex("^[0-9]{6}$")
    /**
     * A single thread runs every queued task, so the counter read and rewrite in evaluate cannot
     * race with another call for the same alias.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val random = SecureRandom()

    @PluginMethod
    fun available(call: PluginCall) {
        // Reports true only if the Android Keystore loads; any exception there yields false.
        call.resolve(
            JSObject().put(
                "available",
                runCatching { keyStore(); true }.getOrDefault(false)
            )
        )
    }

    @PluginMethod
    fun create(call: PluginCall) {
        // Input is checked on the calling thread, so a bad alias or PIN is rejected before any
        // work is queued.
        val alias = alias(call) ?: return call.reject("Invalid PIN", "INVALID")
        val pin = pin(call) ?: return call.reject("Invalid PIN", "INVALID")
        worker.execute {
            // The secret is made outside the try so that the finally block can always zero it.
            val secret = bytes(32)
            try {
                // Wiping first means create replaces any earlier PIN, counter and device key for
                // this alias.
                forget(alias)
                val salt = bytes(16)
                val iv = bytes(12)
                // With a 128-bit tag, the 32-byte secret seals to 48 bytes, which is what makes
                // the blob 77 bytes.
                val wrapped = GCMParameterSpec(128, iv).let { spec ->
                    Cipher.getInstance("AES/GCM/NoPadding").run {
                        init(Cipher.ENCRYPT_MODE, sealingKey(createDeviceKey(alias), pin, salt), spec)
                        doFinal(secret)
                    }
                }
                val blob = byteArrayOf(VERSION) + salt + iv + wrapped
                // check throws if the size is off or the counter write fails; the catch then
                // forgets the alias, so no partial setup is left behind.
                check(blob.size == BLOB_SIZE && setRemaining(alias, ATTEMPTS))
                blobFile(alias).writeBytes(blob)
                call.resolve(JSObject().put("secret", Base64.encodeToString(secret, Base64.NO_WRAP)))
            } catch (_: Exception) {
                forget(alias)
                call.reject("Could not set up the PIN", "UNAVAILABLE")
            } finally {
                // The caller already holds a Base64 string, so zeroing the array does not change
                // the resolved result.
                secret.fill(0)
                pin.fill('0')
            }
        }
    }

    @PluginMethod
    fun evaluate(call: PluginCall) {
        val alias = alias(call) ?: return call.reject("Invalid PIN", "INVALID")
        val pin = pin(call) ?: return call.reject("Invalid PIN", "INVALID")
        worker.execute {
            try {
                val blob = runCatching { blobFile(alias).readBytes() }.getOrNull()
                val device = deviceKey(alias)
                // A missing file, wrong size or version, or a missing device key is treated as no
                // PIN, and any leftovers are cleared.
                if (blob == null || blob.size != BLOB_SIZE || blob[0] != VERSION || device == null) {
                    forget(alias)
                    call.reject("No PIN on this phone", "NOT_FOUND")
                    return@execute
                }
                // The attempt is stored before decryption, so a process killed mid-check still
                // loses it. A missing or unreadable counter reads as 0, which gives -1 here and an
                // immediate lockout.
                val remaining = remaining(alias) - 1
                if (remaining < 0 || !setRemaining(alias, remaining)) {
                    forget(alias)
                    call.reject("Too many wrong PINs", "PIN_LOCKED")
                    return@execute
                }
                val salt = blob.copyOfRange(1, 17)
                val iv = blob.copyOfRange(17, 29)
                val wrapped = blob.copyOfRange(29, BLOB_SIZE)
                val key = try { sealingKey(device, pin, salt) } catch (_: Exception) {
                    // The device key could not be used.
                    call.reject("PIN unlock is unavailable", "UNAVAILABLE")
                    return@execute
                }
                // A wrong PIN makes the GCM tag check throw, and that exception becomes null here.
                val secret = runCatching {
                    GCMParameterSpec(128, iv).let { spec ->
                        Cipher.getInstance("AES/GCM/NoPadding").run {
                            init(Cipher.DECRYPT_MODE, key, spec)
                            doFinal(wrapped)
                        }
                    }
                }.getOrNull()
                if (secret != null && secret.size == 32) {
                    // A correct PIN restores the full five attempts.
                    setRemaining(alias, ATTEMPTS)
                    call.resolve(JSObject().put("secret", Base64.encodeToString(secret, Base64.NO_WRAP)))
                    secret.fill(0)
                    return@execute
                }
                // Example: from a counter of 1, remaining is stored as 0; a wrong PIN then lands
                // here and wipes everything.
                if (remaining == 0) {
                    forget(alias)
                    call.reject("Too many wrong PINs", "PIN_LOCKED")
                    return@execute
                }
                // remaining goes back with the error, e.g. 4 after the first wrong PIN from a full
                // counter.
                call.reject("Wrong PIN", "WRONG_PIN", null, JSObject().put("remaining", remaining))
            } finally {
                pin.fill('0')
            }
        }
    }

    @PluginMethod
    fun remove(call: PluginCall) {
        val alias = alias(call) ?: return call.reject("Invalid key name", "INVALID")
        worker.execute {
            forget(alias)
            call.resolve()
        }
    }

    @PluginMethod
    fun status(call: PluginCall) {
        val alias = alias(call) ?: return call.reject("Invalid key name", "INVALID")
        worker.execute {
            // Status needs both the blob file and the keystore entry; the counter is not required,
            // and an absent counter reports 0.
            val complete = blobFile(alias).isFile && deviceKey(alias) != null
            call.resolve(
                JSObject()
                    .put("exists", complete)
                    .put("remaining", if (complete) remaining(alias) else 0)
            )
        }
    }

    private fun keyStore(): KeyStore =
        KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    private fun alias(call: PluginCall): String? =
        call.getString("alias")?.takeIf(aliasPattern::matches)

    private fun pin(call: PluginCall): CharArray? =
        call.getString("pin")?.takeIf(pinPattern::matches)?.toCharArray()

    /**
     * dir creates the folder whenever a path is built, so no write needs a separate setup step.
     */
    private fun dir() = File(context.noBackupFilesDir, "belmeren-pin").apply { mkdirs() }

    private fun blobFile(alias: String) = File(dir(), "$alias.blob")

    private fun counterFile(alias: String) = File(dir(), "$alias.remaining")

    /**
     * An unreadable counter reads as 0, and stored values are clamped, so "9" reads as 5 and "-2"
     * reads as 0.
     */
    private fun remaining(alias: String) =
        runCatching { counterFile(alias).readText().trim().toInt() }
            .getOrDefault(0)
            .coerceIn(0, ATTEMPTS)

    /**
     * The new value goes to a temporary file that is then renamed over the counter; an exception
     * or a failed rename returns false.
     */
    private fun setRemaining(alias: String, value: Int) = runCatching {
        val next = File(dir(), "$alias.remaining.tmp")
        next.writeText(value.toString())
        next.renameTo(counterFile(alias))
    }.getOrDefault(false)

    /**
     * Each step runs on its own; a failed keystore delete does not stop the file deletions.
     */
    private fun forget(alias: String) {
        runCatching { keyStore().deleteEntry(alias) }
        blobFile(alias).delete()
        counterFile(alias).delete()
    }

    /**
     * The device key is an HMAC key that can only sign, and it is optionally StrongBox-backed.
     */
    private fun deviceKeySpec(alias: String, strongBox: Boolean): KeyGenParameterSpec =
        KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN)
            .apply {
                if (strongBox) setIsStrongBoxBacked(true)
            }
            .build()

    /**
     * On P and later StrongBox is tried first; if it is unavailable, the key is generated again
     * without it.
     */
    private fun createDeviceKey(alias: String): SecretKey = KeyGenerator.getInstance(
        KeyProperties.KEY_ALGORITHM_HMAC_SHA256,
        "AndroidKeyStore"
    ).run {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                init(deviceKeySpec(alias, true))
            } else {
                init(deviceKeySpec(alias, false))
            }
            generateKey()
        } catch (_: StrongBoxUnavailableException) {
            init(deviceKeySpec(alias, false))
            generateKey()
        }
    }

    private fun deviceKey(alias: String) =
        runCatching { keyStore().getKey(alias, null) as? SecretKey }.getOrNull()

    /**
     * PBKDF2 over the PIN gives 32 bytes, and the device HMAC turns them into the AES-256 key. The
     * same PIN and salt on another device therefore yield a different key.
     */
    private fun sealingKey(device: SecretKey, pin: CharArray, salt: ByteArray) =
        PBEKeySpec(pin, salt, ROUNDS, 256).let { slowSpec ->
            val slow = try {
                SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(slowSpec).encoded
            } finally {
                slowSpec.clearPassword()
            }
            try {
                val bound = Mac.getInstance("HmacSHA256").run {
                    init(device)
                    doFinal(slow)
                }
                SecretKeySpec(bound, "AES").also { bound.fill(0) }
            } finally {
                // The PBKDF2 output is zeroed whether or not the HMAC step succeeds.
                slow.fill(0)
            }
        }

    private fun bytes(size: Int) = ByteArray(size).also(random::nextBytes)

    private companion object {
        // Also the upper bound when a stored counter is read back.
        const val ATTEMPTS = 5
        // PBKDF2-SHA256 iteration count.
        const val ROUNDS = 200_000
        // 1 version + 16 salt + 12 iv + (32+16) GCM ciphertext+tag.
        const val BLOB_SIZE = 77
        const val VERSION: Byte = 1
    }
}
