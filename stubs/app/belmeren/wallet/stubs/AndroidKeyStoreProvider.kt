/*
 * Registers an in-memory AndroidKeyStore provider whose KeyStore and HmacSHA256 KeyGenerator share
 * one map of keys by alias.
 */
package app.belmeren.wallet.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * Stand-in for the device's hardware key store, which Robolectric does not have: a JCA provider
 * named "AndroidKeyStore" with a KeyStore and an HmacSHA256 KeyGenerator. Keys live in memory,
 * under the alias of the KeyGenParameterSpec that made them; Mac does real HMAC with them. Only
 * what the PIN and biometric plugins call. The host installs it (Host.launch), not the app.
 */
class AndroidKeyStoreProvider : Provider(NAME, "1.0", "In-memory stand-in for the device key store") {
    private val stored = ConcurrentHashMap<String, SecretKey>()

    init {
        putService(Spi("KeyStore", NAME) { Store() })
        putService(Spi("KeyGenerator", "HmacSHA256") { Generator() })
    }

    /** Makes its engine directly: the provider class belongs to one Robolectric sandbox. */
    private inner class Spi(type: String, algorithm: String, private val make: () -> Any) :
        Service(this@AndroidKeyStoreProvider, type, algorithm, "stub", null, null) {
        override fun newInstance(constructorParameter: Any?): Any = make()
    }

    private inner class Generator : KeyGeneratorSpi() {
        private var alias: String? = null
        private var random = SecureRandom()

        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            alias = (params as KeyGenParameterSpec).keystoreAlias
            if (random != null) this.random = random
        }

        /**
         * Keys here are plain SecretKeySpec objects with readable bytes and no limits on use. The
         * device key store, by contrast, does not export key material and enforces the spec's
         * authentication settings.
         */
        override fun engineGenerateKey(): SecretKey {
            val key = SecretKeySpec(ByteArray(32).also(random::nextBytes), "HmacSHA256")
            stored[checkNotNull(alias)] = key
            return key
        }

        override fun engineInit(random: SecureRandom?) = unsupported()

        override fun engineInit(keysize: Int, random: SecureRandom?) = unsupported()
    }

    private inner class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}

        override fun engineGetKey(alias: String, password: CharArray?): Key? = stored[alias]

        override fun engineDeleteEntry(alias: String) {
            stored.remove(alias)
        }

        override fun engineGetCertificateChain(alias: String?): Array<Certificate> = unsupported()

        override fun engineGetCertificate(alias: String?): Certificate = unsupported()

        override fun engineGetCreationDate(alias: String?): Date = unsupported()

        override fun engineSetKeyEntry(a: String?, k: Key?, p: CharArray?, c: Array<out Certificate>?) = unsupported()

        override fun engineSetKeyEntry(a: String?, k: ByteArray?, c: Array<out Certificate>?) = unsupported()

        override fun engineSetCertificateEntry(alias: String?, cert: Certificate?) = unsupported()

        /**
         * Listing aliases or testing for one throws here, whereas the device store answers both.
         */
        override fun engineAliases(): Enumeration<String> = unsupported()

        override fun engineContainsAlias(alias: String?): Boolean = unsupported()

        override fun engineSize(): Int = unsupported()

        override fun engineIsKeyEntry(alias: String?): Boolean = unsupported()

        override fun engineIsCertificateEntry(alias: String?): Boolean = unsupported()

        override fun engineGetCertificateAlias(cert: Certificate?): String = unsupported()

        override fun engineStore(stream: OutputStream?, password: CharArray?) = unsupported()
    }

    companion object {
        const val NAME = "AndroidKeyStore"

        private fun unsupported(): Nothing = throw UnsupportedOperationException("not in the stand-in")
    }
}
