package com.evdatra.app

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.os.SystemClock
import java.security.SecureRandom
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

object PosOfflineSecureDatabaseR617A3 {
    private const val DIR = "pos_offline_secure_r617a3"
    private const val DATABASE = "pos_offline_secure_r617a3.db"
    /**
     * ensureSchema writes this into the database version on every open.
     */
    private const val DATABASE_SCHEMA = 1
    /**
     * Record key under which initialize stores the sealed device binding.
     */
    private const val BINDING_KEY = "device_binding"
    /**
     * A 128-bit tag means each sealed payload is 16 bytes longer than its plaintext.
     */
    private const val GCM_TAG_BITS = 128

    /**
     * Result of initialize: code is "READY_SHADOW" on success, otherwise the sanitized failure
     * message, and on failure the hash fields stay empty and hardwareBacked stays false.
     */
    data class ReadyState(
        val ok: Boolean,
        val code: String,
        val keyIdHash: String = "",
        val bindingHash: String = "",
        val hardwareBacked: Boolean = false,
    )

    @Synchronized
    fun initialize(context: Context): ReadyState {
        /**
         * Any throw, including each failed check below, becomes ok=false with its message run
         * through sanitizeCode. For example, "R617_A3_DB_INSTALLATION_CLONE_DETECTED" passes
         * unchanged, while "key lost!" becomes "KEY_LOST_".
         */
        return runCatching {
            // The returned key info feeds both the binding record written on first open and the
            // ReadyState returned at the end.
            val key = PosOfflineSecureKeyManagerR617A3.initialize(context)
            PosOfflineSecureKeyManagerR617A3.withDatabaseKey(context) { dbKey, _ ->
                open(context).use { db ->
                    configure(db)
                    ensureSchema(db)
                    // If the stored tag does not authenticate under dbKey, decryption throws and
                    // initialize reports failure.
                    val binding = readJson(db, dbKey, BINDING_KEY)
                    val device = PosOfflineDeviceKeyStoreR617A2.descriptor(context)
                    // The first open writes the binding, and every later open must match it field
                    // by field.
                    if (binding == null) {
                        putJson(db, dbKey, BINDING_KEY, JSONObject()
                            .put("type", "YOREN_POS_SECURE_DEVICE_BINDING")
                            .put("version", 1)
                            .put("installation_id", device.installationId)
                            .put("device_key_fingerprint", device.publicKeyFingerprint.lowercase())
                            .put("database_key_id_hash", key.keyIdHash)
                            .put("binding_hash", key.bindingHash)
                            .put("created_elapsed_ms", SystemClock.elapsedRealtime())
                            .put("created_wall_ms", System.currentTimeMillis()))
                    } else {
                        // Each check throws IllegalStateException whose message becomes
                        // ReadyState.code. The fingerprint is compared ignoring case because it
                        // was stored lowercased.
                        check(binding.optString("type") == "YOREN_POS_SECURE_DEVICE_BINDING") { "R617_A3_DB_BINDING_TYPE_INVALID" }
                        check(binding.optString("installation_id") == device.installationId) { "R617_A3_DB_INSTALLATION_CLONE_DETECTED" }
                        check(binding.optString("device_key_fingerprint").equals(device.publicKeyFingerprint, ignoreCase = true)) { "R617_A3_DB_DEVICE_KEY_CLONE_DETECTED" }
                        check(binding.optString("database_key_id_hash").equals(key.keyIdHash, ignoreCase = true)) { "R617_A3_DB_KEY_BINDING_MISMATCH" }
                        check(binding.optString("binding_hash").equals(key.bindingHash, ignoreCase = true)) { "R617_A3_DB_BINDING_HASH_MISMATCH" }
                    }
                    // This runs on every successful initialize, so each snapshot or
                    // openForSignedVerifier call adds one security_events row.
                    recordEventInternal(db, dbKey, "SECURE_DATABASE_OPEN", JSONObject().put("result", "READY_SHADOW").put("contains_business_payload", false))
                }
            }
            ReadyState(true, "READY_SHADOW", key.keyIdHash, key.bindingHash, key.hardwareBacked)
        }.getOrElse { error ->
            ReadyState(false, sanitizeCode(error.message ?: "SECURE_DATABASE_FAILED"))
        }
    }

    // Database key of the bundle generation being written; set only while
    // activateVerifiedInstallationGenerationForInstallation runs its write.
    private var bundleGenerationKey: ByteArray? = null

    /** The signed-bundle verifier writes only into a database that opens bound to this device. */
    fun openForSignedVerifier(context: Context): Boolean = initialize(context).ok

    /**
     * Runs [write] for the installation's next bundle generation in one transaction and records that
     * generation as active; a failed write rolls back and leaves the previous generation active.
     */
    @Synchronized
    fun activateVerifiedInstallationGenerationForInstallation(
        context: Context,
        installationId: String,
        write: (SQLiteDatabase, Long) -> Unit,
    ): Boolean = runCatching {
        // The counter read, the caller's write and the counter update all use this one connection
        // and key.
        PosOfflineSecureKeyManagerR617A3.withDatabaseKey(context) { dbKey, _ ->
            open(context).use { db ->
                configure(db)
                ensureSchema(db)
                // Each installation gets its own counter record, named from the first 32 hex
                // characters (128 bits) of the SHA-256 of its id.
                val stateKey = "local_bundle.generation." + sha256(installationId.toByteArray(Charsets.UTF_8)).take(32)
                // A missing record or a missing field yields 0 from optLong, so the first
                // generation is 1.
                val generation = (readJson(db, dbKey, stateKey)?.optLong("active_generation") ?: 0L) + 1L
                db.beginTransaction()
                try {
                    // Set inside try so the finally clears it even when write throws.
                    bundleGenerationKey = dbKey
                    write(db, generation)
                    putJson(db, dbKey, stateKey, JSONObject().put("installation_id", installationId).put("active_generation", generation))
                    // If write or putJson throws, this line is skipped, endTransaction rolls
                    // everything back, and runCatching returns false with the old counter intact.
                    db.setTransactionSuccessful()
                } finally {
                    bundleGenerationKey = null
                    db.endTransaction()
                }
            }
        }
        true
    }.getOrDefault(false)

    /** Seals each verified record under its canonical key; returns how many rows were written. */
    fun upsertLocalBundleRecordsInTransaction(db: SQLiteDatabase, generation: Long, records: JSONArray, map: JSONObject): Long {
        // This works only from inside the write callback of
        // activateVerifiedInstallationGenerationForInstallation, which holds the object's lock.
        // Called anywhere else, the key is null and the call throws.
        val dbKey = checkNotNull(bundleGenerationKey) { "R617_A3_BUNDLE_GENERATION_NOT_ACTIVE" }
        var written = 0L
        for (index in 0 until records.length()) {
            val record = records.getJSONObject(index)
            // The row key is the first 48 hex characters of SHA-256 over "domain|canonical_key".
            // Two records with the same domain and canonical_key land on the same row, and the
            // later one replaces the earlier.
            val key = "local_bundle.record." + sha256("${map.optString("domain")}|${record.optString("canonical_key")}".toByteArray(Charsets.UTF_8)).take(48)
            // Parsing the record's text gives a separate object, so the added generation,
            // installation_id and user_id fields never touch the caller's array. A missing user_id
            // is stored as 0.
            putJson(db, dbKey, key, JSONObject(record.toString()).put("generation", generation).put("installation_id", map.optString("installation_id")).put("user_id", map.optLong("user_id")))
            // Counts loop iterations, so duplicate canonical keys are counted twice though only
            // one row remains.
            written++
        }
        return written
    }

    @Synchronized
    fun putSecureJson(context: Context, recordKey: String, value: JSONObject) {
        // Keys must be 2 to 96 characters of lowercase letters, digits, '_', '.' or '-'.
        // "a22.checkout.<uuid>" passes; "Device" fails on the capital letter.
        require(Regex("[a-z0-9_.-]{2,96}").matches(recordKey)) { "R617_A3_RECORD_KEY_INVALID" }
        PosOfflineSecureKeyManagerR617A3.withDatabaseKey(context) { dbKey, _ ->
            open(context).use { db ->
                configure(db)
                ensureSchema(db)
                // CONFLICT_REPLACE makes this an overwrite when the key already exists.
                putJson(db, dbKey, recordKey, value)
            }
        }
    }

    @Synchronized
    fun readSecureJson(context: Context, recordKey: String): JSONObject? {
        // Returns null when no row exists for the key; a row that fails authentication throws
        // instead.
        return PosOfflineSecureKeyManagerR617A3.withDatabaseKey(context) { dbKey, _ ->
            open(context).use { db ->
                configure(db)
                ensureSchema(db)
                readJson(db, dbKey, recordKey)
            }
        }
    }

    @Synchronized
    fun recordEvent(context: Context, type: String, details: JSONObject = JSONObject()) {
        PosOfflineSecureKeyManagerR617A3.withDatabaseKey(context) { dbKey, _ ->
            open(context).use { db ->
                configure(db)
                ensureSchema(db)
                recordEventInternal(db, dbKey, type, details)
            }
        }
    }

    // Only these renewable shadow cache records may be deleted by lifecycle cleanup.
    private val A28_RENEWABLE_CACHE_KEYS = setOf(
        "verified_lease_shadow",
        "verified_snapshot_local_journal_r617a5",
        "a17.operational.profile",
        "a26.readiness.receipt",
        "a26.readiness.status",
        "a27.failover.policy",
        "a27.failover.session",
        "a27.failover.status",
        "a29.sync.recovery.policy",
        "a29.sync.recovery.status",
        "a30.observability.policy",
        "a30.observability.status",
        "a30.health.snapshot",
    )

    @Synchronized
    fun lifecycleDeleteRenewableCacheRecordsA28(context: Context, recordKeys: Set<String>): Int {
        // An empty set, or any key outside the allowed list, rejects the whole call before the
        // database opens.
        require(recordKeys.isNotEmpty() && recordKeys.all { it in A28_RENEWABLE_CACHE_KEYS }) { "A28_CACHE_DELETE_KEY_NOT_ALLOWED" }
        // Deletes match on the plaintext record_key column, so the key passed to the block is
        // ignored.
        return PosOfflineSecureKeyManagerR617A3.withDatabaseKey(context) { _, _ ->
            open(context).use { db ->
                configure(db)
                ensureSchema(db)
                var deleted = 0
                db.beginTransaction()
                try {
                    // Keys are deleted in sorted order inside one transaction, and each absent key
                    // adds 0 to the total.
                    recordKeys.sorted().forEach { key ->
                        deleted += db.delete("secure_kv", "record_key=?", arrayOf(key))
                    }
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
                deleted
            }
        }
    }

    @Synchronized
    fun lifecycleDeleteOrderAuxiliaryRecordsA28(context: Context, offlineOrderUuid: String): Int {
        // Round-tripping through UUID keeps only canonical text. "1-2-3-4-5" parses but renders as
        // "00000001-0002-0003-0004-000000000005", so the require below rejects it, while case
        // differences pass.
        val uuid = UUID.fromString(offlineOrderUuid).toString().lowercase()
        require(uuid == offlineOrderUuid.lowercase()) { "A28_ORDER_UUID_INVALID" }
        val keys = listOf(
            "a17.tender.$uuid",
            "a18.receipt.$uuid",
            "a20.payment.reconcile.$uuid",
            "a21.conflict.authority.$uuid",
            "a22.checkout.$uuid",
            "a29.sync.plan.$uuid",
        )
        return PosOfflineSecureKeyManagerR617A3.withDatabaseKey(context) { _, _ ->
            open(context).use { db ->
                configure(db)
                ensureSchema(db)
                var deleted = 0
                db.beginTransaction()
                try {
                    // All six per-order keys are removed together or, if a delete throws, not at
                    // all.
                    keys.forEach { key -> deleted += db.delete("secure_kv", "record_key=?", arrayOf(key)) }
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
                deleted
            }
        }
    }

    @Synchronized
    fun lifecyclePruneSecurityEventsA28(context: Context, keepNewest: Int): Int {
        // Clamps the retention count, so 100 becomes 500 and 50000 becomes 20000.
        val keep = keepNewest.coerceIn(500, 20_000)
        return PosOfflineSecureKeyManagerR617A3.withDatabaseKey(context) { _, _ ->
            open(context).use { db ->
                configure(db)
                ensureSchema(db)
                val before = count(db, "security_events")
                if (before > keep) {
                    // LIMIT -1 with OFFSET keeps the first keep rows in rowid (insertion)
                    // descending order and deletes the rest. With 700 rows and keep 500, 200 rows
                    // go.
                    db.execSQL(
                        "DELETE FROM security_events WHERE event_id IN (SELECT event_id FROM security_events ORDER BY rowid DESC LIMIT -1 OFFSET ?)",
                        arrayOf(keep),
                    )
                    // Reports rows removed as the drop in the table's count, clamped into the Int
                    // range.
                    val after = count(db, "security_events")
                    (before - after).coerceAtLeast(0).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
                } else 0
            }
        }
    }

    @Synchronized
    fun lifecycleDeleteEvidenceRecordsA28(context: Context, offlineOrderUuids: Set<String>): Int {
        // Accepts between 1 and 500 UUIDs per call.
        require(offlineOrderUuids.isNotEmpty() && offlineOrderUuids.size <= 500) { "A28_EVIDENCE_DELETE_SET_INVALID" }
        // Any string that is not a UUID throws out of this call, because nothing here catches it.
        // Accepted forms are lowercased to match the stored key names.
        val normalized = offlineOrderUuids.map { UUID.fromString(it).toString().lowercase() }
        val keys = normalized.map { "a28.lifecycle.proof.$it" }
        return PosOfflineSecureKeyManagerR617A3.withDatabaseKey(context) { _, _ ->
            open(context).use { db ->
                configure(db)
                ensureSchema(db)
                var deleted = 0
                db.beginTransaction()
                try {
                    keys.forEach { key -> deleted += db.delete("secure_kv", "record_key=?", arrayOf(key)) }
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
                deleted
            }
        }
    }

    /**
     * Requests no database key, since it only counts rows and reads the file size. Any failure
     * turns all three values into -1.
     */
    fun lifecycleStorageStatsA28(context: Context): JSONObject = runCatching {
        // Same path that open builds, so the reported size is the size of the live database file.
        val file = java.io.File(java.io.File(context.applicationContext.noBackupFilesDir, DIR), DATABASE)
        open(context).use { db ->
            configure(db)
            ensureSchema(db)
            JSONObject()
                .put("secure_db_bytes", if (file.isFile) file.length() else 0L)
                .put("secure_record_count", count(db, "secure_kv"))
                .put("security_event_count", count(db, "security_events"))
        }
    }.getOrElse {
        JSONObject().put("secure_db_bytes", -1L).put("secure_record_count", -1L).put("security_event_count", -1L)
    }

    fun snapshot(context: Context): JSONObject {
        // Runs the full binding check, which also logs an open event, before any field is
        // reported.
        val ready = initialize(context)
        val out = JSONObject()
            .put("release", "YOREN_POS_OFFLINE_SECURE_LOCAL_CLOCK_GUARD_R617_A3")
            .put("safe_shadow_state", PosOfflineSecurityContractR617A3.safeShadowState())
            .put("local_db_state", ready.code)
            .put("local_db_ready", ready.ok)
            .put("field_encryption", "AES-256-GCM")
            .put("keystore_wrapping", "AndroidKeyStore-AES256-GCM")
            .put("database_key_id_hash", ready.keyIdHash)
            .put("binding_hash", ready.bindingHash)
            .put("keystore_hardware_backed", ready.hardwareBacked)
            .put("stored_in_no_backup_files", true)
            .put("contains_business_payload", false)
            .put("snapshot_download_allowed", false)
            .put("offline_order_create_allowed", false)
            .put("import_accept_allowed", false)
            .put("business_write_allowed", false)
            .put("kill_switch_enabled", true)
        // When the binding check failed, the database is not reopened and both counts are reported
        // as -1.
        if (!ready.ok) return out.put("record_count", -1).put("event_count", -1)
        return runCatching {
            open(context).use { db ->
                configure(db)
                ensureSchema(db)
                out.put("record_count", count(db, "secure_kv"))
                    .put("event_count", count(db, "security_events"))
                    .put("database_schema_version", db.version)
                    .put("database_path_no_backup", db.path.startsWith(context.noBackupFilesDir.absolutePath))
            }
        }.getOrElse { out.put("local_db_ready", false).put("local_db_state", sanitizeCode(it.message ?: "DATABASE_SNAPSHOT_FAILED")) }
    }

    private fun open(context: Context): SQLiteDatabase {
        // mkdirs creates the directory on first use and does nothing if it already exists.
        val dir = java.io.File(context.applicationContext.noBackupFilesDir, DIR)
        dir.mkdirs()
        val file = java.io.File(dir, DATABASE)
        // The canonical path must resolve inside noBackupFilesDir followed by a separator, so a
        // directory resolving elsewhere, for example through a link, makes the open throw.
        check(file.canonicalPath.startsWith(context.applicationContext.noBackupFilesDir.canonicalPath + java.io.File.separator)) { "R617_A3_DATABASE_PATH_INVALID" }
        // Opens read-write, creates the file when missing, and skips localized collator support.
        return SQLiteDatabase.openDatabase(file.absolutePath, null, SQLiteDatabase.OPEN_READWRITE or SQLiteDatabase.CREATE_IF_NECESSARY or SQLiteDatabase.NO_LOCALIZED_COLLATORS)
    }

    /**
     * Runs on every new connection, because these settings apply per connection.
     */
    private fun configure(db: SQLiteDatabase) {
        db.setForeignKeyConstraintsEnabled(true)
        applySqlitePragmaQueryCompatBuildFix2(db, "PRAGMA secure_delete=ON")
        applySqlitePragmaQueryCompatBuildFix2(db, "PRAGMA journal_mode=TRUNCATE")
        applySqlitePragmaQueryCompatBuildFix2(db, "PRAGMA synchronous=FULL")
    }

    private fun applySqlitePragmaQueryCompatBuildFix2(db: SQLiteDatabase, sql: String) {
        db.rawQuery(sql, null).use { cursor -> cursor.moveToFirst() }
    }

    /**
     * Idempotent: the CREATE ... IF NOT EXISTS statements leave existing tables untouched, and the
     * version is rewritten on every call inside one transaction.
     */
    private fun ensureSchema(db: SQLiteDatabase) {
        db.beginTransaction()
        try {
            db.execSQL("""CREATE TABLE IF NOT EXISTS secure_kv (
                    record_key TEXT NOT NULL PRIMARY KEY,
                    nonce BLOB NOT NULL,
                    ciphertext BLOB NOT NULL,
                    aad_hash TEXT NOT NULL,
                    updated_elapsed_ms INTEGER NOT NULL,
                    updated_wall_ms INTEGER NOT NULL
                )""")
            db.execSQL("""CREATE TABLE IF NOT EXISTS security_events (
                    event_id TEXT NOT NULL PRIMARY KEY,
                    event_type TEXT NOT NULL,
                    nonce BLOB NOT NULL,
                    ciphertext BLOB NOT NULL,
                    aad_hash TEXT NOT NULL,
                    created_elapsed_ms INTEGER NOT NULL,
                    created_wall_ms INTEGER NOT NULL
                )""")
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_r617a3_security_event_time ON security_events(created_elapsed_ms)")
            db.version = DATABASE_SCHEMA
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    private fun putJson(db: SQLiteDatabase, dbKey: ByteArray, recordKey: String, value: JSONObject) {
        // The AAD ties each ciphertext to its record key, so a row whose ciphertext is moved under
        // another record_key fails authentication on read.
        val aad = "YOREN_POS_SECURE_KV_V1:$recordKey"
        val encrypted = seal(dbKey, aad, value.toString().toByteArray(Charsets.UTF_8))
        db.insertWithOnConflict("secure_kv", null, ContentValues().apply {
            put("record_key", recordKey)
            put("nonce", encrypted.first)
            put("ciphertext", encrypted.second)
            // The stored AAD hash lets readJson reject a mismatched row with its own error code
            // before it tries to decrypt.
            put("aad_hash", sha256(aad.toByteArray(Charsets.UTF_8)))
            put("updated_elapsed_ms", SystemClock.elapsedRealtime())
            put("updated_wall_ms", System.currentTimeMillis())
        }, SQLiteDatabase.CONFLICT_REPLACE).also { id -> check(id != -1L) { "R617_A3_SECURE_RECORD_WRITE_FAILED" } }
    }

    private fun readJson(db: SQLiteDatabase, dbKey: ByteArray, recordKey: String): JSONObject? {
        val aad = "YOREN_POS_SECURE_KV_V1:$recordKey"
        // record_key is the primary key, so at most one row can match.
        return db.query("secure_kv", arrayOf("nonce", "ciphertext", "aad_hash"), "record_key=?", arrayOf(recordKey), null, null, null, "1").use { cursor ->
            if (!cursor.moveToFirst()) return null
            check(cursor.getString(2).equals(sha256(aad.toByteArray(Charsets.UTF_8)), ignoreCase = true)) { "R617_A3_SECURE_RECORD_AAD_MISMATCH" }
            // Calls the decrypting open overload, not the file-opening one. A wrong key or altered
            // bytes throw here.
            val plain = open(dbKey, aad, cursor.getBlob(0), cursor.getBlob(1))
            try {
                JSONObject(String(plain, Charsets.UTF_8))
            } finally {
                // Wipe decrypted plaintext from memory
                plain.fill(0)
            }
        }
    }

    private fun recordEventInternal(db: SQLiteDatabase, dbKey: ByteArray, type: String, details: JSONObject) {
        // Normalizes the type, so "secure open" becomes "SECURE_OPEN", cut to 64 characters.
        val eventType = type.uppercase().replace(Regex("[^A-Z0-9_]"), "_").take(64)
        val id = UUID.randomUUID().toString()
        // The random event id and the type are authenticated with the payload, so editing a row's
        // event_type column makes it fail to decrypt.
        val aad = "YOREN_POS_SECURITY_EVENT_V1:$id:$eventType"
        val payload = JSONObject()
            .put("event_type", eventType)
            .put("details", details)
            .put("contains_business_payload", false)
            .put("created_elapsed_ms", SystemClock.elapsedRealtime())
        val encrypted = seal(dbKey, aad, payload.toString().toByteArray(Charsets.UTF_8))
        // insertOrThrow raises on a constraint failure such as a duplicate event_id, and the check
        // also covers a -1 return.
        db.insertOrThrow("security_events", null, ContentValues().apply {
            put("event_id", id)
            put("event_type", eventType)
            put("nonce", encrypted.first)
            put("ciphertext", encrypted.second)
            put("aad_hash", sha256(aad.toByteArray(Charsets.UTF_8)))
            put("created_elapsed_ms", SystemClock.elapsedRealtime())
            put("created_wall_ms", System.currentTimeMillis())
        }).also { rowId -> check(rowId != -1L) { "R617_A3_SECURITY_EVENT_WRITE_FAILED" } }
    }

    private fun seal(dbKey: ByteArray, aad: String, plaintext: ByteArray): Pair<ByteArray, ByteArray> {
        // Every seal uses a fresh random 12-byte nonce, stored in the row beside the ciphertext.
        val nonce = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(dbKey, "AES"), GCMParameterSpec(GCM_TAG_BITS, nonce))
        cipher.updateAAD(aad.toByteArray(Charsets.UTF_8))
        // doFinal returns the ciphertext with the 16-byte tag appended.
        return nonce to cipher.doFinal(plaintext)
    }

    private fun open(dbKey: ByteArray, aad: String, nonce: ByteArray, ciphertext: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(dbKey, "AES"), GCMParameterSpec(GCM_TAG_BITS, nonce))
        cipher.updateAAD(aad.toByteArray(Charsets.UTF_8))
        // Throws AEADBadTagException when the tag does not verify for this key, nonce and AAD.
        return cipher.doFinal(ciphertext)
    }

    /**
     * The table name is placed into the SQL directly, and every caller passes one of the two fixed
     * table names.
     */
    private fun count(db: SQLiteDatabase, table: String): Long = db.rawQuery("SELECT COUNT(*) FROM $table", null).use { cursor -> if (cursor.moveToFirst()) cursor.getLong(0) else 0L }
    /**
     * Produces 64 lowercase hex characters; the callers above compare or truncate this form.
     */
    private fun sha256(bytes: ByteArray): String = java.security.MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    /**
     * Turns failure messages into codes of up to 96 characters, made only of capital letters,
     * digits and underscores.
     */
    private fun sanitizeCode(value: String): String = value.uppercase().replace(Regex("[^A-Z0-9_]"), "_").take(96)
}
