/*
 * Stand-in for the Android platform's "AndroidKeyStore" JCA provider, which Robolectric does not have.
 * androidx.security's MasterKey and EncryptedSharedPreferences (through Tink) need it: MasterKey creates
 * its AES key with KeyGenerator.getInstance("AES", "AndroidKeyStore") and a KeyGenParameterSpec, and
 * Tink reads that key back with KeyStore.getInstance("AndroidKeyStore").getKey(alias, null) and
 * encrypts with it through the default AES/GCM cipher. Keys live in memory for the life of the JVM.
 * The provider is JVM-global: the start program and the tests install it and remove it after use.
 */
package androidkeystore.standin

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStore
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
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

class AndroidKeyStoreProvider : Provider(NAME, "1.0", "In-memory stand-in for the AndroidKeyStore provider") {

    init {
        putService(StandInService(this, "KeyStore", NAME) { InMemoryKeyStoreSpi() })
        putService(StandInService(this, "KeyGenerator", "AES") { AesKeyGeneratorSpi() })
    }

    private class StandInService(
        provider: Provider,
        type: String,
        algorithm: String,
        private val create: () -> Any,
    ) : Service(provider, type, algorithm, create().javaClass.name, null, null) {
        override fun newInstance(constructorParameter: Any?): Any = create()
    }

    /** KeyStore over [KEYS]; load(null) and store(...) do nothing, as on a device. */
    class InMemoryKeyStoreSpi : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = KEYS[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        /**
         * Reports the current time on every call, whereas Android's keystore returns the date the
         * entry was created.
         */
        override fun engineGetCreationDate(alias: String): Date? = if (KEYS.containsKey(alias)) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            // Only secret keys are accepted here (anything else fails the cast), while Android's
            // keystore also stores private keys with their certificate chains.
            KEYS[alias] = key as SecretKey
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("encoded key entries")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw UnsupportedOperationException("certificate entries")
        override fun engineDeleteEntry(alias: String) { KEYS.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(KEYS.keys.toList())
        override fun engineContainsAlias(alias: String): Boolean = KEYS.containsKey(alias)
        override fun engineSize(): Int = KEYS.size
        override fun engineIsKeyEntry(alias: String): Boolean = KEYS.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    /**
     * AES KeyGenerator taking an android.security.keystore.KeyGenParameterSpec: the key is kept under
     * the spec's alias. The spec is read by reflection, so the provider works whichever class loader
     * (Robolectric sandbox or not) installed it.
     */
    class AesKeyGeneratorSpi : KeyGeneratorSpi() {
        private var spec: AlgorithmParameterSpec? = null
        private var random: SecureRandom? = null

        override fun engineInit(random: SecureRandom?) =
            throw UnsupportedOperationException("a KeyGenParameterSpec is required")
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            if (params?.javaClass?.name != "android.security.keystore.KeyGenParameterSpec") {
                throw java.security.InvalidAlgorithmParameterException("KeyGenParameterSpec required")
            }
            spec = params
            this.random = random
        }
        override fun engineInit(keysize: Int, random: SecureRandom?) =
            throw UnsupportedOperationException("a KeyGenParameterSpec is required")

        override fun engineGenerateKey(): SecretKey {
            val spec = checkNotNull(spec) { "not initialised" }
            val generator = KeyGenerator.getInstance("AES", "SunJCE")
            val keySize = spec.javaClass.getMethod("getKeySize").invoke(spec) as Int
            val alias = spec.javaClass.getMethod("getKeystoreAlias").invoke(spec) as String
            val size = if (keySize > 0) keySize else 256
            if (random != null) generator.init(size, random) else generator.init(size)
            // The key comes from SunJCE, so getEncoded gives its bytes, and the spec's purposes,
            // block modes and paddings are never enforced. Android keystore keys return null from
            // getEncoded and can be used only as their spec allows.
            return generator.generateKey().also { KEYS[alias] = it }
        }
    }

    companion object {
        const val NAME = "AndroidKeyStore"
        private val KEYS = ConcurrentHashMap<String, SecretKey>()

        /** Adds the provider unless one named AndroidKeyStore is already there. */
        fun install() {
            if (Security.getProvider(NAME) == null) Security.addProvider(AndroidKeyStoreProvider())
        }

        /** Removes the provider again (it is JVM-global). */
        fun uninstall() {
            Security.removeProvider(NAME)
        }
    }
}
