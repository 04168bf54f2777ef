/*
 * Loads or creates an EC P-256 signing key in the Android Keystore, plus a JSON file in no-backup
 * storage holding a random installation UUID. It exposes them as a descriptor (installation id,
 * PEM public key, SHA-256 fingerprint of the DER bytes, hardware flag) and as a signing call. Both
 * public functions go through keyPair first. keyPair writes the installation file when the key
 * exists without it and refuses to continue when the file exists without the key. Both are
 * synchronized on the object, so generation and the file write do not race within one process.
 */
package com.evdatra.app

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.util.Base64
import java.io.File
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.UUID
import org.json.JSONObject

// The POS device key: one EC P-256 key pair kept in the Android Keystore under a fixed alias, and
// the installation id kept beside it in no-backup storage. Leases, snapshots, orders and reports
// are bound to both; a copied installation file without its Keystore key is a clone and fails.
object PosOfflineDeviceKeyStoreR617A2 {
    private const val KEYSTORE = "AndroidKeyStore"
    private const val ALIAS = "yoren_pos_offline_r617_device_v1"
    private const val DIR = "pos_offline_device_r617a2"
    private const val INSTALLATION_FILE = "installation.json"
    private const val SIGNATURE_ALGORITHM = "SHA256withECDSA"

    data class Descriptor(
        val installationId: String,
        val publicKeyPem: String,
        val publicKeyFingerprint: String,
        val keyAlgorithm: String,
        val hardwareBacked: Boolean
    )

    /**
     * keyPair runs before installationId so that a file it may create exists when the id is read;
     * the reverse order would fail on first use.
     */
    @Synchronized
    fun descriptor(context: Context): Descriptor {
        val ctx = context.applicationContext ?: context
        val keyPair = keyPair(ctx)
        val der = checkNotNull(keyPair.public.encoded) { "R617_A2_DEVICE_PUBLIC_KEY_ENCODING_MISSING" }
        return Descriptor(
            installationId = installationId(ctx),
            publicKeyPem = pem(der),
            publicKeyFingerprint = sha256(der),
            keyAlgorithm = SIGNATURE_ALGORITHM,
            hardwareBacked = hardwareBacked(keyPair.private)
        )
    }

    /** Signs the UTF-8 bytes of [input] with the device key; the result is Base64 without wrapping. */
    @Synchronized
    fun sign(context: Context, input: String): String {
        val keyPair = keyPair(context.applicationContext ?: context)
        val signature = Signature.getInstance(SIGNATURE_ALGORITHM).apply {
            initSign(keyPair.private)
            update(input.toByteArray(Charsets.UTF_8))
        }.sign()
        return Base64.encodeToString(signature, Base64.NO_WRAP)
    }

    /**
     * Needs both the private key and its certificate; a private key without a certificate counts
     * as absent and falls through to the clone check or regeneration.
     */
    private fun keyPair(context: Context): KeyPair {
        val keyStore = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        val installation = File(baseDir(context), INSTALLATION_FILE)
        val existingPrivate = runCatching { keyStore.getKey(ALIAS, null) }.getOrNull()
        val existingPublic = runCatching { keyStore.getCertificate(ALIAS)?.publicKey }.getOrNull()
        if (existingPrivate is PrivateKey && existingPublic != null) {
            if (!installation.isFile) writeInstallation(installation)
            return KeyPair(existingPublic, existingPrivate)
        }
        // An installation id restored or copied without its Keystore key belongs to another device.
        if (installation.isFile) throw IllegalStateException("R617_A2_DEVICE_KEY_LOST_OR_CLONED")
        // A partial entry under the alias is removed so generation starts from an empty slot; a
        // failed delete is ignored.
        if (keyStore.containsAlias(ALIAS)) runCatching { keyStore.deleteEntry(ALIAS) }
        val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, KEYSTORE)
        generator.initialize(
            KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY)
                .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setUserAuthenticationRequired(false)
                .build()
        )
        val pair = generator.generateKeyPair()
        // The file is written only after the key exists. A crash between the two leaves a key
        // without a file, which the next call repairs, and never a file without a key.
        writeInstallation(installation)
        return pair
    }

    private fun installationId(context: Context): String {
        val value = runCatching {
            JSONObject(File(baseDir(context), INSTALLATION_FILE).readText(Charsets.UTF_8)).optString("installation_id")
        }.getOrDefault("")
        // The id must equal UUID.toString of itself, so an uppercase or malformed value, or the
        // empty default from an unreadable file, throws.
        check(runCatching { UUID.fromString(value).toString() == value }.getOrDefault(false)) { "R617_A2_INSTALLATION_ID_INVALID" }
        return value
    }

    private fun writeInstallation(target: File) {
        val json = JSONObject()
            .put("installation_id", UUID.randomUUID().toString())
            .put("key_alias", ALIAS)
            .put("created_at_ms", System.currentTimeMillis())
        // Writes to a uniquely named temporary file in the same directory and renames it into
        // place. If the rename fails, the content is copied over the target and the temporary file
        // is deleted.
        val temp = File(target.parentFile, ".${target.name}.${System.nanoTime()}.tmp")
        temp.writeText(json.toString(), Charsets.UTF_8)
        if (!temp.renameTo(target)) {
            val copied = runCatching { temp.copyTo(target, overwrite = true); temp.delete(); true }.getOrDefault(false)
            check(copied) { "R617_A2_INSTALLATION_WRITE_FAILED" }
        }
    }

    /** Any failure, including a Keystore that cannot describe the key, counts as not hardware backed. */
    private fun hardwareBacked(key: PrivateKey): Boolean = runCatching {
        val info = KeyFactory.getInstance(key.algorithm, KEYSTORE).getKeySpec(key, KeyInfo::class.java)
        @Suppress("DEPRECATION")
        info.isInsideSecureHardware
    }.getOrDefault(false)

    private fun baseDir(context: Context): File = File(context.noBackupFilesDir, DIR).apply { mkdirs() }

    private fun pem(der: ByteArray): String {
        // The PEM body is the Base64 of the DER bytes, split into 64-character lines between the
        // public key markers.
        val body = Base64.encodeToString(der, Base64.NO_WRAP).chunked(64).joinToString("\n")
        return "-----BEGIN PUBLIC KEY-----\n$body\n-----END PUBLIC KEY-----"
    }

    private fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
