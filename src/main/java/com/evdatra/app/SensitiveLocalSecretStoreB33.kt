/*
 * Keeps a small set of named secrets encrypted in a private SharedPreferences file, using an
 * AES-GCM key held in the Android keystore, and moves older plaintext values from legacy
 * preference files into it. Writes go through writeBytes, which encrypts and commits
 * synchronously, and keeps an in-memory copy when that fails. Reads go through readBytes, which
 * decrypts and otherwise falls back to that copy. The migrating readers try the encrypted store
 * first, then the legacy entry, and delete the legacy entry only after the encrypted commit
 * succeeds. Counters kept in the same preferences file record these outcomes, and snapshot reports
 * them with no secret values.
 */
package com.evdatra.app

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.nio.charset.StandardCharsets
import java.security.KeyStore
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

object SensitiveLocalSecretStoreB33 {
    const val VERSION = "v20260720_app_sensitive_local_secrets_at_rest_b33_r1_fixed_r1_locked"
    const val RELEASE = "LK24H_APP_SENSITIVE_LOCAL_SECRETS_AT_REST_B33_R1_FIXED_R1"
    const val CONTRACT_VERSION = "LK24H_SENSITIVE_LOCAL_SECRETS_AT_REST_CONTRACT_V1"
    const val REQUEST_HEADER = "X-LK24H-Sensitive-Local-Secrets"
    const val SERVER_ENDPOINT = "/api/app_sensitive_local_secrets_policy.php"

    private const val PREFS = "lk24h_sensitive_local_secrets_b33"
    private const val KEY_ALIAS = "lk24h_sensitive_local_secrets_b33_aes_v1"
    private const val PREFIX = "v1"

    const val SECRET_FCM_CURRENT = "fcm_current_v1"
    const val SECRET_FCM_REGISTERED = "fcm_registered_v1"
    const val SECRET_LIVE_ROOM_SESSION = "live_room_session_v1"
    const val SECRET_INTERNAL_INTENT_HMAC = "internal_intent_hmac_v1"

    private const val LEGACY_APP_PREFS = "lk24h_prefs"
    private const val LEGACY_FCM_CURRENT = "last_fcm_token"
    private const val LEGACY_FCM_REGISTERED = "last_fcm_register_ok_token"
    private const val LEGACY_LIVE_SESSION = "live_room_session_token"
    private const val LEGACY_INTENT_PREFS = "lk24h_internal_intent_integrity_b29"
    private const val LEGACY_INTENT_SECRET = "install_secret_v1"

    // In-memory copies of secrets whose encrypted write did not succeed.
    private val memoryFallback = ConcurrentHashMap<String, ByteArray>()

    /**
     * Runs the four known migrations eagerly and discards the values, so legacy plaintext is moved
     * even before any caller asks for these secrets.
     */
    fun migrateKnownSecrets(context: Context) {
        val app = context.applicationContext
        readMigratingString(app, SECRET_FCM_CURRENT, LEGACY_APP_PREFS, LEGACY_FCM_CURRENT)
        readMigratingString(app, SECRET_FCM_REGISTERED, LEGACY_APP_PREFS, LEGACY_FCM_REGISTERED)
        readMigratingString(app, SECRET_LIVE_ROOM_SESSION, LEGACY_APP_PREFS, LEGACY_LIVE_SESSION)
        readMigratingBase64Bytes(app, SECRET_INTERNAL_INTENT_HMAC, LEGACY_INTENT_PREFS, LEGACY_INTENT_SECRET)
    }

    /**
     * Returns an empty string, never null, when neither the encrypted store nor the legacy entry
     * has a non-blank value.
     */
    fun readMigratingString(context: Context, secretName: String, legacyPrefsName: String, legacyKey: String): String {
        val app = context.applicationContext
        readString(app, secretName)?.let { return it }
        val legacyPrefs = app.getSharedPreferences(legacyPrefsName, Context.MODE_PRIVATE)
        val legacy = legacyPrefs.getString(legacyKey, null)?.trim().orEmpty()
        // Legacy values are trimmed first, so a whitespace-only entry counts as absent and is left
        // in place.
        if (legacy.isBlank()) return ""
        if (writeString(app, secretName, legacy)) {
            // The legacy entry is removed only after the encrypted commit succeeds. On a deferred
            // write the plaintext stays, and later reads in this process are served from the
            // in-memory copy.
            legacyPrefs.edit().remove(legacyKey).commit()
            increment(app, "migration_success_count")
        } else {
            increment(app, "migration_deferred_count")
        }
        return legacy
    }

    fun readMigratingBase64Bytes(context: Context, secretName: String, legacyPrefsName: String, legacyKey: String): ByteArray? {
        val app = context.applicationContext
        readBytes(app, secretName)?.let { return it }
        val legacyPrefs = app.getSharedPreferences(legacyPrefsName, Context.MODE_PRIVATE)
        val legacy = legacyPrefs.getString(legacyKey, null)?.trim().orEmpty()
        if (legacy.isBlank()) return null
        // The legacy value is Base64 text, and NO_WRAP is used to decode it. An undecodable or
        // empty result counts as a failure, returns null and leaves the legacy entry untouched.
        val value = runCatching { Base64.decode(legacy, Base64.NO_WRAP) }.getOrNull()
        if (value == null || value.isEmpty()) {
            increment(app, "legacy_decode_failure_count")
            return null
        }
        if (writeBytes(app, secretName, value)) {
            legacyPrefs.edit().remove(legacyKey).commit()
            increment(app, "migration_success_count")
        } else {
            increment(app, "migration_deferred_count")
        }
        return value
    }

    fun readString(context: Context, secretName: String): String? {
        val app = context.applicationContext
        return readBytes(app, secretName)?.toString(StandardCharsets.UTF_8)
    }

    fun writeString(context: Context, secretName: String, value: String): Boolean {
        val app = context.applicationContext
        return writeBytes(app, secretName, value.toByteArray(StandardCharsets.UTF_8))
    }

    fun readBytes(context: Context, secretName: String): ByteArray? {
        val app = context.applicationContext
        val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Secret names double as preference keys here, in the same file that holds the counters
        // written by increment.
        val encrypted = prefs.getString(secretName, null)
        if (encrypted != null) {
            try {
                return decrypt(app, secretName, encrypted).also {
                    // A successful decrypt makes any in-memory copy stale, so that copy is
                    // dropped.
                    memoryFallback.remove(secretName)
                }
            } catch (e: Exception) {
                // Decrypt failures, such as a bad envelope, a wrong key or a GCM tag mismatch, are
                // swallowed here so the read can fall back to memory.
                increment(app, "decrypt_failure_count")
            }
        }
        // A copy is returned so callers cannot alter the stored fallback bytes.
        return memoryFallback[secretName]?.copyOf()
    }

    fun writeBytes(context: Context, secretName: String, value: ByteArray): Boolean {
        // An empty value is rejected before encryption and nothing is stored, not even in memory.
        if (value.isEmpty()) return false
        return try {
            val app = context.applicationContext
            val encoded = encrypt(app, secretName, value)
            // commit() rather than apply() is used, so the boolean result reflects whether the
            // write actually reached disk.
            val committed = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(secretName, encoded)
                .commit()
            if (committed) {
                memoryFallback.remove(secretName)
                increment(context.applicationContext, "secure_write_success_count")
            } else {
                memoryFallback[secretName] = value.copyOf()
                increment(context.applicationContext, "secure_write_failure_count")
            }
            committed
        } catch (e: Exception) {
            // Exceptions from the keystore or cipher end up here. The value is still kept in
            // memory so reads in this process succeed.
            memoryFallback[secretName] = value.copyOf()
            increment(context.applicationContext, "secure_write_failure_count")
            false
        }
    }

    fun getOrCreateRandomToken(context: Context, secretName: String, legacyPrefsName: String, legacyKey: String, bytes: Int = 16): String {
        val app = context.applicationContext
        readMigratingString(app, secretName, legacyPrefsName, legacyKey).takeIf { it.isNotBlank() }?.let { return it }
        // Sizes are clamped to 16..64 bytes, so bytes = 8 yields a 32-character hex token and
        // bytes = 100 yields 128 characters.
        val random = ByteArray(bytes.coerceIn(16, 64))
        SecureRandom().nextBytes(random)
        val token = random.joinToString("") { "%02x".format(it) }
        // The write result is ignored. If encryption fails, the token still comes back, and a copy
        // survives only in memory for this process.
        writeString(app, secretName, token)
        return token
    }

    fun getOrCreateInternalIntentSecret(context: Context): ByteArray {
        val existing = readMigratingBase64Bytes(context, SECRET_INTERNAL_INTENT_HMAC, LEGACY_INTENT_PREFS, LEGACY_INTENT_SECRET)
        // Anything shorter than 32 bytes is treated as missing. It is replaced by fresh random
        // bytes, which overwrite the stored secret.
        if (existing != null && existing.size >= 32) return existing
        val random = ByteArray(32).also { SecureRandom().nextBytes(it) }
        writeBytes(context, SECRET_INTERNAL_INTENT_HMAC, random)
        return random
    }

    fun snapshot(context: Context): JSONObject {
        val app = context.applicationContext
        val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val legacySources = listOf(
            LEGACY_APP_PREFS to LEGACY_FCM_CURRENT,
            LEGACY_APP_PREFS to LEGACY_FCM_REGISTERED,
            LEGACY_APP_PREFS to LEGACY_LIVE_SESSION,
            LEGACY_INTENT_PREFS to LEGACY_INTENT_SECRET,
        )
        // Counts legacy keys that still exist, whether or not they hold a usable value.
        val legacyCount = legacySources.count { app.getSharedPreferences(it.first, Context.MODE_PRIVATE).contains(it.second) }
        val secureNames = listOf(SECRET_FCM_CURRENT, SECRET_FCM_REGISTERED, SECRET_LIVE_ROOM_SESSION, SECRET_INTERNAL_INTENT_HMAC)
        // Only entries carrying the envelope prefix count, so counter values and other keys in the
        // same file are not included.
        val encryptedCount = secureNames.count { prefs.getString(it, null)?.startsWith("$PREFIX:") == true }
        return JSONObject()
            .put("contract_version", CONTRACT_VERSION)
            .put("release", RELEASE)
            .put("cipher", "AES-256-GCM")
            .put("key_provider", "AndroidKeyStore")
            .put("key_alias_present", keyAliasPresent())
            .put("encrypted_secret_count", encryptedCount)
            .put("legacy_plaintext_secret_count", legacyCount)
            .put("migration_success_count", prefs.getLong("migration_success_count", 0L))
            .put("migration_deferred_count", prefs.getLong("migration_deferred_count", 0L))
            .put("decrypt_failure_count", prefs.getLong("decrypt_failure_count", 0L))
            .put("secure_write_failure_count", prefs.getLong("secure_write_failure_count", 0L))
            .put("memory_fallback_secret_count", memoryFallback.size)
            .put("secret_value_export_allowed", false)
            .put("remote_secret_read_allowed", false)
            .put("remote_secret_rotation_allowed", false)
            .put("plaintext_new_write_allowed", false)
            .put("database_migration", false)
            .put("business_mutation", false)
    }

    // Envelope format: "v1:<hex iv>:<hex ciphertext>".
    private fun encrypt(context: Context, secretName: String, value: ByteArray): String {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is passed in, so the keystore generates a fresh random one for each call, as
        // randomized encryption is required by the key spec.
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey())
        cipher.updateAAD(aad(context, secretName))
        val ciphertext = cipher.doFinal(value)
        // The IV is read back from the cipher after encryption. GCM appends its 16-byte tag to the
        // ciphertext, so a 5-byte value gives 21 bytes, or 42 hex characters.
        val iv = cipher.iv
        return "$PREFIX:${hex(iv)}:${hex(ciphertext)}"
    }

    private fun decrypt(context: Context, secretName: String, encoded: String): ByteArray {
        val parts = encoded.split(':')
        // Splitting on ':' must yield exactly three parts, and the first must be the version
        // prefix.
        require(parts.size == 3 && parts[0] == PREFIX) { "invalid_envelope" }
        val iv = unhex(parts[1])
        val ciphertext = unhex(parts[2])
        // A 12-byte IV is what encrypt produces. Requiring at least 16 ciphertext bytes guarantees
        // room for the 128-bit tag.
        require(iv.size in 12..16 && ciphertext.size >= 16) { "invalid_envelope_size" }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The tag length here must match the 128 bits produced on encryption. Otherwise doFinal
        // fails with a tag error.
        cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(), GCMParameterSpec(128, iv))
        cipher.updateAAD(aad(context, secretName))
        return cipher.doFinal(ciphertext)
    }

    // Binds each ciphertext to the package and secret name.
    private fun aad(context: Context, secretName: String): ByteArray {
        // CONTRACT_VERSION is part of the AAD, so changing it makes every stored ciphertext fail
        // authentication and fall through to the legacy or memory paths.
        return "${context.packageName}|$secretName|$CONTRACT_VERSION".toByteArray(StandardCharsets.UTF_8)
    }

    private fun getOrCreateKey(): SecretKey {
        // The keystore is loaded on every call. An existing key under the alias is reused, and a
        // new one is generated only when none exists.
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        // A new key replaces nothing, but data sealed under a lost or deleted alias can no longer
        // be decrypted.
        val spec = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setKeySize(256)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
            .build()
        generator.init(spec)
        return generator.generateKey()
    }

    private fun keyAliasPresent(): Boolean {
        // Any keystore error is reported as false rather than thrown, which keeps snapshot from
        // failing.
        return runCatching {
            KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.containsAlias(KEY_ALIAS)
        }.getOrDefault(false)
    }

    private fun increment(context: Context, key: String) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // This is a read-then-write with apply(), so it is asynchronous. Two concurrent increments
        // of the same key can both read the same old value.
        prefs.edit().putLong(key, prefs.getLong(key, 0L) + 1L).apply()
    }

    /**
     * For the hex format, a negative byte is formatted as unsigned, so -1 becomes "ff".
     */
    private fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }

    private fun unhex(value: String): ByteArray {
        // An empty string fails this check because the pattern needs at least one digit. Upper-
        // and lower-case hex are both accepted.
        require(value.length % 2 == 0 && value.matches(Regex("[0-9a-fA-F]+"))) { "invalid_hex" }
        // Each pair of characters becomes one byte. For example, "0aff" decodes to 10 and -1.
        return ByteArray(value.length / 2) { index -> value.substring(index * 2, index * 2 + 2).toInt(16).toByte() }
    }
}
