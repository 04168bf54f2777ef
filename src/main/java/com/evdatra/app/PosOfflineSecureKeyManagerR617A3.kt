/*
 * Keeps a 32-byte random database key stored on disk only in encrypted form, as a JSON envelope.
 * An AES-256-GCM key held in the Android keystore does the encryption. withDatabaseKey is the
 * single entry point: it loads or creates the keystore key, loads or creates the envelope, unwraps
 * and checks the database key, lends it to a callback and then zeroes it. The envelope is bound to
 * the package name, the installation id and device key fingerprint from
 * PosOfflineDeviceKeyStoreR617A2, and the signing certificate hash. Those values appear both as
 * JSON fields and as GCM associated data. Public methods are synchronized on the object, so
 * load-or-create runs one caller at a time.
 */
package com.evdatra.app

import android.content.Context
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.util.Base64
import java.io.File
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

object PosOfflineSecureKeyManagerR617A3 {
    private const val DIR = "pos_offline_secure_r617a3"
    private const val ENVELOPE_FILE = "database_key_envelope.json"
    private const val KEYSTORE = "AndroidKeyStore"
    /**
     * The presence of this keystore alias, checked together with the envelope file, decides
     * whether keys are reused, created or treated as lost.
     */
    private const val WRAP_ALIAS = "yoren_pos_offline_r617_db_wrap_v1"
    private const val GCM_TAG_BITS = 128
    private const val ENVELOPE_VERSION = 1

    /**
     * Carries only hashes and flags derived from the unwrapped key, never the key bytes
     * themselves.
     */
    data class Descriptor(
        val keyIdHash: String,
        val bindingHash: String,
        val hardwareBacked: Boolean,
        val envelopeVersion: Int,
        val noBackupStorage: Boolean
    )

    /**
     * Runs the full load-or-create path and builds the descriptor while the key is still live,
     * because the key is wiped as soon as the callback returns.
     */
    @Synchronized
    fun initialize(context: Context): Descriptor = withDatabaseKey(context) { dbKey, envelope -> descriptor(context, dbKey, envelope) }

    @Synchronized
    fun <T> withDatabaseKey(context: Context, block: (ByteArray, JSONObject) -> T): T {
        val ctx = context.applicationContext
        val base = baseDir(ctx)
        val envelopeFile = File(base, ENVELOPE_FILE)
        val keyStore = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        val wrapAliasExists = keyStore.containsAlias(WRAP_ALIAS)
        // An envelope with no keystore key cannot be decrypted by a newly generated key, so this
        // fails instead of silently creating one.
        if (envelopeFile.isFile && !wrapAliasExists) {
            throw IllegalStateException("R617_A3_KEYSTORE_KEY_LOST_OR_CLONED")
        }
        val wrappingKey = if (wrapAliasExists) {
            (keyStore.getKey(WRAP_ALIAS, null) as? SecretKey)
                ?: throw IllegalStateException("R617_A3_WRAP_KEY_UNAVAILABLE")
        } else {
            // No alias means a fresh keystore key is made; if the alias exists but the envelope
            // file does not, the existing key is reused for a new envelope.
            createWrappingKey()
        }
        val envelope = if (envelopeFile.isFile) {
            // A parse failure is reported as corrupt, and the file is left in place.
            runCatching { JSONObject(envelopeFile.readText(Charsets.UTF_8)) }
                .getOrElse { throw IllegalStateException("R617_A3_KEY_ENVELOPE_CORRUPT") }
        } else {
            // The new envelope is written before the unwrap below, so the unwrap also verifies
            // what was just stored.
            createEnvelope(ctx, wrappingKey).also { writeAtomic(envelopeFile, it.toString()) }
        }
        val dbKey = unwrapDatabaseKey(ctx, wrappingKey, envelope)
        return try {
            block(dbKey, envelope)
        } finally {
            dbKey.fill(0)
        }
    }

    fun bindingHash(context: Context): String = initialize(context).bindingHash

    /**
     * Randomized encryption means the keystore chooses the GCM IV itself. No user authentication
     * is required, so the key works without an unlock prompt.
     */
    private fun createWrappingKey(): SecretKey {
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE)
        val spec = KeyGenParameterSpec.Builder(
            WRAP_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setRandomizedEncryptionRequired(true)
            .setUserAuthenticationRequired(false)
            .build()
        generator.init(spec)
        return generator.generateKey()
    }

    private fun createEnvelope(context: Context, wrappingKey: SecretKey): JSONObject {
        val databaseKey = ByteArray(32).also { SecureRandom().nextBytes(it) }
        try {
            val deviceDescriptor = PosOfflineDeviceKeyStoreR617A2.descriptor(context)
            val signingHash = signingCertificateSha256(context)
            // Any change to these four values between wrap and unwrap alters the associated data,
            // and the GCM tag check then fails.
            val aad = envelopeAad(context.packageName, deviceDescriptor.installationId, deviceDescriptor.publicKeyFingerprint, signingHash)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // No IV is supplied; the cipher generates one, and cipher.iv reads it back for
            // storage.
            cipher.init(Cipher.ENCRYPT_MODE, wrappingKey)
            cipher.updateAAD(aad.toByteArray(Charsets.UTF_8))
            val wrapped = cipher.doFinal(databaseKey)
            return JSONObject()
                .put("format", "YOREN_POS_DB_KEY_ENVELOPE")
                .put("version", ENVELOPE_VERSION)
                .put("algorithm", "AndroidKeyStore-AES256-GCM")
                .put("package_name", context.packageName)
                .put("installation_id", deviceDescriptor.installationId)
                .put("device_key_fingerprint", deviceDescriptor.publicKeyFingerprint.lowercase())
                .put("signing_certificate_sha256", signingHash)
                .put("database_key_id_hash", sha256(databaseKey))
                .put("iv_base64", Base64.encodeToString(cipher.iv, Base64.NO_WRAP))
                .put("wrapped_key_base64", Base64.encodeToString(wrapped, Base64.NO_WRAP))
                .put("created_at_ms", System.currentTimeMillis())
        } finally {
            // Runs on both success and exception, so the plaintext key never outlives this call.
            databaseKey.fill(0)
        }
    }

    private fun unwrapDatabaseKey(context: Context, wrappingKey: SecretKey, envelope: JSONObject): ByteArray {
        // Format, version and algorithm are checked first, then each binding field, so a mismatch
        // produces a specific error before any decryption is attempted.
        if (envelope.optString("format") != "YOREN_POS_DB_KEY_ENVELOPE") throw IllegalStateException("R617_A3_KEY_ENVELOPE_FORMAT_INVALID")
        if (envelope.optInt("version", 0) != ENVELOPE_VERSION) throw IllegalStateException("R617_A3_KEY_ENVELOPE_VERSION_INVALID")
        if (envelope.optString("algorithm") != "AndroidKeyStore-AES256-GCM") throw IllegalStateException("R617_A3_KEY_ENVELOPE_ALGORITHM_INVALID")
        val deviceDescriptor = PosOfflineDeviceKeyStoreR617A2.descriptor(context)
        val signingHash = signingCertificateSha256(context)
        if (envelope.optString("package_name") != context.packageName) throw IllegalStateException("R617_A3_PACKAGE_BINDING_MISMATCH")
        if (envelope.optString("installation_id") != deviceDescriptor.installationId) throw IllegalStateException("R617_A3_INSTALLATION_CLONE_DETECTED")
        // The stored fingerprint was lowercased on write, hence the case-insensitive comparison.
        if (!envelope.optString("device_key_fingerprint").equals(deviceDescriptor.publicKeyFingerprint, ignoreCase = true)) throw IllegalStateException("R617_A3_DEVICE_KEY_CLONE_DETECTED")
        if (!envelope.optString("signing_certificate_sha256").equals(signingHash, ignoreCase = true)) throw IllegalStateException("R617_A3_SIGNER_BINDING_MISMATCH")
        val aad = envelopeAad(context.packageName, deviceDescriptor.installationId, deviceDescriptor.publicKeyFingerprint, signingHash)
        val iv = Base64.decode(envelope.optString("iv_base64"), Base64.DEFAULT)
        val wrapped = Base64.decode(envelope.optString("wrapped_key_base64"), Base64.DEFAULT)
        // GCM output is the 32 key bytes plus a 128-bit tag, so a valid wrapped value is 32 + 16 =
        // 48 bytes; only emptiness is rejected here.
        if (iv.size != 12 || wrapped.isEmpty()) throw IllegalStateException("R617_A3_KEY_ENVELOPE_BYTES_INVALID")
        // A wrong keystore key, altered associated data or tampered bytes all surface as the same
        // error.
        val key = runCatching {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, wrappingKey, GCMParameterSpec(GCM_TAG_BITS, iv))
            cipher.updateAAD(aad.toByteArray(Charsets.UTF_8))
            cipher.doFinal(wrapped)
        }.getOrElse { throw IllegalStateException("R617_A3_KEY_UNWRAP_FAILED_OR_CLONED") }
        // Decrypting a different envelope could yield another length, so 32 bytes is enforced
        // before the hash check.
        if (key.size != 32) throw IllegalStateException("R617_A3_DATABASE_KEY_SIZE_INVALID")
        if (!envelope.optString("database_key_id_hash").equals(sha256(key), ignoreCase = true)) throw IllegalStateException("R617_A3_DATABASE_KEY_ID_MISMATCH")
        return key
    }

    /**
     * The binding hash covers a fixed label, the package, the installation id, the lowercased
     * fingerprint, the signer hash and the key id, joined by newlines.
     */
    private fun descriptor(context: Context, key: ByteArray, envelope: JSONObject): Descriptor {
        val deviceDescriptor = PosOfflineDeviceKeyStoreR617A2.descriptor(context)
        val signingHash = signingCertificateSha256(context)
        val keyId = sha256(key)
        val binding = sha256(
            listOf(
                "YOREN_POS_SECURE_BINDING_V1",
                context.packageName,
                deviceDescriptor.installationId,
                deviceDescriptor.publicKeyFingerprint.lowercase(),
                signingHash,
                keyId
            ).joinToString("\n").toByteArray(Charsets.UTF_8)
        )
        // Repeats the key id check against the envelope, failing if the key handed in does not
        // match it.
        if (!envelope.optString("database_key_id_hash").equals(keyId, ignoreCase = true)) throw IllegalStateException("R617_A3_DATABASE_KEY_DESCRIPTOR_MISMATCH")
        return Descriptor(
            keyIdHash = keyId,
            bindingHash = binding,
            hardwareBacked = wrappingKeyHardwareBacked(),
            envelopeVersion = envelope.optInt("version", 0),
            noBackupStorage = File(context.noBackupFilesDir, DIR).canonicalPath.startsWith(context.noBackupFilesDir.canonicalPath)
        )
    }

    /**
     * Any lookup or cast failure yields false rather than an exception.
     */
    private fun wrappingKeyHardwareBacked(): Boolean = runCatching {
        val keyStore = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        val key = keyStore.getKey(WRAP_ALIAS, null) as SecretKey
        val factory = SecretKeyFactory.getInstance(key.algorithm, KEYSTORE)
        val info = factory.getKeySpec(key, KeyInfo::class.java) as? KeyInfo ?: return@runCatching false
        keyInfoHardwareBacked(info)
    }.getOrDefault(false)

    private fun keyInfoHardwareBacked(info: KeyInfo): Boolean = runCatching {
        // getSecurityLevel is looked up by reflection; when it is absent, the older
        // isInsideSecureHardware method is used instead.
        val securityLevelMethod = KeyInfo::class.java.methods.firstOrNull { it.name == "getSecurityLevel" && it.parameterCount == 0 }
        if (securityLevelMethod != null) {
            val level = (securityLevelMethod.invoke(info) as? Int) ?: return@runCatching false
            // KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT=1 and STRONGBOX=2.
            level == 1 || level == 2
        } else {
            val method = KeyInfo::class.java.getMethod("isInsideSecureHardware")
            (method.invoke(info) as? Boolean) ?: false
        }
    }.getOrDefault(false)

    /**
     * Only the first signer is hashed; API 28 and later read apkContentsSigners, and older
     * releases use the deprecated signatures array.
     */
    private fun signingCertificateSha256(context: Context): String {
        val pm = context.packageManager
        val signature = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val info = pm.getPackageInfo(context.packageName, android.content.pm.PackageManager.GET_SIGNING_CERTIFICATES)
            info.signingInfo?.apkContentsSigners?.firstOrNull()?.toByteArray()
        } else {
            @Suppress("DEPRECATION")
            val info = pm.getPackageInfo(context.packageName, android.content.pm.PackageManager.GET_SIGNATURES)
            @Suppress("DEPRECATION")
            info.signatures?.firstOrNull()?.toByteArray()
        } ?: throw IllegalStateException("R617_A3_APP_SIGNER_UNAVAILABLE")
        return sha256(signature)
    }

    /**
     * Fingerprint and signer hash are lowercased so that case differences cannot change the
     * associated data between wrap and unwrap.
     */
    private fun envelopeAad(packageName: String, installationId: String, devicePublicFingerprint: String, signingHash: String): String = listOf(
        "YOREN_POS_DB_KEY_WRAP_V1", packageName, installationId, devicePublicFingerprint.lowercase(), signingHash.lowercase()
    ).joinToString("\n")

    /**
     * noBackupFilesDir is excluded from Android automatic backup, so the envelope stays on this
     * install.
     */
    private fun baseDir(context: Context): File = File(context.noBackupFilesDir, DIR).apply { mkdirs() }

    /**
     * Writes to a temp file and renames it over the target, so readers see either the old content
     * or the complete new content.
     */
    private fun writeAtomic(target: File, value: String) {
        target.parentFile?.mkdirs()
        // The nanoTime suffix keeps temp names distinct across attempts.
        val temp = File(target.parentFile, ".${target.name}.${System.nanoTime()}.tmp")
        temp.writeText(value, Charsets.UTF_8)
        if (!temp.renameTo(target)) {
            // If the rename fails, a copy followed by deletion of the temp file is attempted;
            // failure of either step becomes a write error.
            val copied = runCatching { temp.copyTo(target, overwrite = true); temp.delete(); true }.getOrDefault(false)
            if (!copied) throw IllegalStateException("R617_A3_KEY_ENVELOPE_WRITE_FAILED")
        }
    }

    /**
     * Produces 64 lowercase hex characters, two per digest byte.
     */
    internal fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
