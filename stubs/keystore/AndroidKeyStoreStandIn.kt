// Stand-in for the device's "AndroidKeyStore" JCA provider, which Robolectric lacks: AES keys kept in memory by alias.
// Tests and the start call install() before the app runs; the real androidx.security MasterKey and EncryptedSharedPreferences then work.
package keystore

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * Replaces the JCA provider named AndroidKeyStore with one whose KeyStore and AES KeyGenerator
 * share one map from alias to key and creation date. Keys therefore last only as long as the
 * process.
 */
object AndroidKeyStoreStandIn {
    private const val NAME = "AndroidKeyStore"
    private val keys = ConcurrentHashMap<String, Pair<SecretKey, Date>>()

    /** Registers the provider (again, should a new class loader bring a new copy of this class). */
    @JvmStatic
    fun install() {
        Security.removeProvider(NAME)
        Security.addProvider(StandInProvider())
    }

    private class StandInProvider : Provider(NAME, "1.0", "in-memory stand-in for the Android keystore") {
        init {
            putService(service("KeyStore", NAME) { InMemoryKeyStore() })
            putService(service("KeyGenerator", "AES") { AesKeyGenerator() })
        }

        private fun service(type: String, algorithm: String, create: () -> Any) =
            object : Service(this, type, algorithm, AndroidKeyStoreStandIn::class.java.name, null, null) {
                override fun newInstance(constructorParameter: Any?): Any = create()
            }
    }

    /** KeyStore.AndroidKeyStore: the keys by alias; load and store have nothing to read or write. */
    private class InMemoryKeyStore : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]?.first
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = keys[alias]?.second
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            keys[alias] = Pair(key as SecretKey, Date())
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) {
            keys[alias] = Pair(SecretKeySpec(key, "AES"), Date())
        }
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw UnsupportedOperationException("no certificates in the stand-in keystore")
        override fun engineDeleteEntry(alias: String) {
            keys.remove(alias)
        }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String): Boolean = keys.containsKey(alias)
        override fun engineSize(): Int = keys.size
        override fun engineIsKeyEntry(alias: String): Boolean = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }

    /** KeyGenerator.AES: a new random key, kept under the alias of the KeyGenParameterSpec it was initialised with. */
    private class AesKeyGenerator : KeyGeneratorSpi() {
        private var alias: String? = null
        private var keySize = 256
        private var random = SecureRandom()

        override fun engineInit(random: SecureRandom?) {
            if (random != null) this.random = random
        }

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            // Only the alias and key size are read from the spec. Unlike the device keystore,
            // purposes, block modes, padding and authentication rules are not enforced, and the
            // key is an ordinary SecretKeySpec whose raw bytes can be read.
            val spec = params as KeyGenParameterSpec
            alias = spec.keystoreAlias
            if (spec.keySize > 0) keySize = spec.keySize
            engineInit(random)
        }

        override fun engineInit(keysize: Int, random: SecureRandom?) {
            keySize = keysize
            engineInit(random)
        }

        override fun engineGenerateKey(): SecretKey {
            val bytes = ByteArray(keySize / 8)
            random.nextBytes(bytes)
            val key = SecretKeySpec(bytes, "AES")
            alias?.let { keys[it] = Pair(key, Date()) }
            return key
        }
    }
}
