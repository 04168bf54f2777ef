package com.evdatra.app

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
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
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * Test stand-in for the device's Android keystore, which the JVM does not have: a provider named
 * "AndroidKeyStore" whose AES keys, made from a KeyGenParameterSpec, live in memory under their alias, and whose
 * EC key pairs are made by the JVM.
 */
class OfflineBridgeTestKeyStore : Provider("AndroidKeyStore", 1.0, "in-memory test keystore") {
    init {
        put("KeyStore.AndroidKeyStore", Spi::class.java.name)
        put("KeyGenerator.AES", AesGenerator::class.java.name)
        put("KeyPairGenerator.EC", EcGenerator::class.java.name)
    }

    class Spi : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = KEYS[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = if (KEYS.containsKey(alias)) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) { KEYS[alias] = key as SecretKey }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { KEYS.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(KEYS.keys.toList())
        override fun engineContainsAlias(alias: String): Boolean = KEYS.containsKey(alias)
        override fun engineSize(): Int = KEYS.size
        override fun engineIsKeyEntry(alias: String): Boolean = KEYS.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineLoad(param: KeyStore.LoadStoreParameter?) {}
    }

    class AesGenerator : KeyGeneratorSpi() {
        private var alias = ""
        private var bits = 256
        override fun engineInit(random: SecureRandom?) {}
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            val spec = params as KeyGenParameterSpec
            alias = spec.keystoreAlias
            if (spec.keySize > 0) bits = spec.keySize
        }
        override fun engineInit(keysize: Int, random: SecureRandom?) { bits = keysize }
        override fun engineGenerateKey(): SecretKey =
            SecretKeySpec(ByteArray(bits / 8).also(SecureRandom()::nextBytes), "AES").also { KEYS[alias] = it }
    }

    /** EC key pairs for signing, made by the JVM's own provider on the curve the spec names. */
    class EcGenerator : KeyPairGeneratorSpi() {
        private val generator = KeyPairGenerator.getInstance("EC")
        override fun initialize(keysize: Int, random: SecureRandom?) = generator.initialize(keysize)
        override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) =
            generator.initialize((params as KeyGenParameterSpec).algorithmParameterSpec)
        override fun generateKeyPair(): KeyPair = generator.generateKeyPair()
    }

    companion object {
        private val KEYS = ConcurrentHashMap<String, SecretKey>()

        // The provider list is the JVM's, but each Robolectric sandbox loads its own Android classes,
        // so a sandbox puts in the provider its own class loader made.
        fun install() {
            if (Security.getProvider("AndroidKeyStore")?.javaClass == OfflineBridgeTestKeyStore::class.java) return
            Security.removeProvider("AndroidKeyStore")
            Security.addProvider(OfflineBridgeTestKeyStore())
        }
    }
}
