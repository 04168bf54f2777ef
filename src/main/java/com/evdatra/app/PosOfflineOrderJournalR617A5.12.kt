package com.evdatra.app

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.util.Base64
import java.io.File
import java.math.BigDecimal
import java.math.RoundingMode
import java.nio.charset.StandardCharsets
import java.security.KeyFactory
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

object PosOfflineOrderJournalR617A5 {
    /**
     * All parts are lowercased with Locale.ROOT, so differences in case never change the AAD.
     */
    private fun receiptAadA15(uuid: String, sequence: Long, payloadHash: String, receiptId: String): String = "YOREN_POS_OFFLINE_RECEIPT_A15:${uuid.lowercase(Locale.ROOT)}:$sequence:${payloadHash.lowercase(Locale.ROOT)}:${receiptId.lowercase(Locale.ROOT)}"
    private fun receiptAadA17(uuid: String, sequence: Long, payloadHash: String, receiptId: String): String = "YOREN_POS_OFFLINE_RECEIPT_A17:${uuid.lowercase(Locale.ROOT)}:$sequence:${payloadHash.lowercase(Locale.ROOT)}:${receiptId.lowercase(Locale.ROOT)}"
    private fun receiptAadA18(uuid: String, sequence: Long, payloadHash: String, receiptId: String): String = "YOREN_POS_OFFLINE_RECEIPT_A18:${uuid.lowercase(Locale.ROOT)}:$sequence:${payloadHash.lowercase(Locale.ROOT)}:${receiptId.lowercase(Locale.ROOT)}"
    private fun receiptAadA31(uuid: String, sequence: Long, payloadHash: String, receiptId: String): String = "YOREN_POS_OFFLINE_RECEIPT_A31:${uuid.lowercase(Locale.ROOT)}:$sequence:${payloadHash.lowercase(Locale.ROOT)}:${receiptId.lowercase(Locale.ROOT)}"
    private fun receiptAad(uuid: String, sequence: Long, payloadHash: String, receiptId: String): String = receiptAadA7(uuid, sequence, payloadHash, receiptId)

    private fun findTableA15(dataset: JSONObject, tableId: Long): JSONObject? {
        val tables = dataset.optJSONArray("tables") ?: return null
        for (i in 0 until tables.length()) {
            val table = tables.optJSONObject(i) ?: continue
            // Entries that are not objects are skipped. A table without an id matches tableId 0.
            if (table.optLong("id") == tableId) return table
        }
        return null
    }

    private fun open(context: Context): SQLiteDatabase {
        val dir = File(context.applicationContext.noBackupFilesDir, "pos_offline_orders_r617a5")
        dir.mkdirs()
        val file = File(dir, "pos_offline_orders_r617a5.db")
        val canonical = file.canonicalPath
        // The database file must resolve to a path inside noBackupFilesDir; otherwise an
        // IllegalStateException is thrown.
        check(canonical.startsWith(context.applicationContext.noBackupFilesDir.canonicalPath + File.separator)) { "A5_DATABASE_PATH_INVALID" }
        return SQLiteDatabase.openDatabase(file.absolutePath, null, SQLiteDatabase.OPEN_READWRITE or SQLiteDatabase.NO_LOCALIZED_COLLATORS or SQLiteDatabase.CREATE_IF_NECESSARY)
    }

    private fun configure(db: SQLiteDatabase) {
        db.setForeignKeyConstraintsEnabled(true)
        // secure_delete overwrites deleted content, and FULL sync waits for each commit to reach
        // storage.
        applySqlitePragmaQueryCompatBuildFix2(db, "PRAGMA secure_delete=ON")
        applySqlitePragmaQueryCompatBuildFix2(db, "PRAGMA journal_mode=TRUNCATE")
        applySqlitePragmaQueryCompatBuildFix2(db, "PRAGMA synchronous=FULL")
    }

    // PRAGMA statements are run as queries and stepped once so they take effect.
    private fun applySqlitePragmaQueryCompatBuildFix2(db: SQLiteDatabase, sql: String) {
        db.rawQuery(sql, null).use { it.moveToFirst() }
    }

    private fun ensureSchema(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS offline_order_journal (
                offline_order_uuid TEXT NOT NULL PRIMARY KEY,
                device_sequence INTEGER NOT NULL UNIQUE,
                store_id INTEGER NOT NULL,
                sale_point_id INTEGER NOT NULL,
                lease_id TEXT NOT NULL,
                snapshot_id TEXT NOT NULL,
                snapshot_version INTEGER NOT NULL,
                status TEXT NOT NULL,
                payload_hash TEXT NOT NULL,
                device_signature_base64 TEXT NOT NULL,
                nonce BLOB NOT NULL,
                ciphertext BLOB NOT NULL,
                aad_hash TEXT NOT NULL,
                created_elapsed_ms INTEGER NOT NULL,
                created_estimated_server_epoch INTEGER NOT NULL
            )
            """.trimIndent()
        )
        // CREATE TABLE IF NOT EXISTS leaves an older table unchanged, so later columns are added
        // one by one and start out NULL.
        ensureColumn(db, "offline_order_journal", "server_order_id", "INTEGER")
        ensureColumn(db, "offline_order_journal", "server_order_code", "TEXT")
        ensureColumn(db, "offline_order_journal", "server_receipt_id", "TEXT")
        ensureColumn(db, "offline_order_journal", "server_receipt_nonce", "BLOB")
        ensureColumn(db, "offline_order_journal", "server_receipt_ciphertext", "BLOB")
        ensureColumn(db, "offline_order_journal", "server_receipt_aad_hash", "TEXT")
        ensureColumn(db, "offline_order_journal", "server_receipt_acked_wall_ms", "INTEGER")
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_a5_order_status_sequence ON offline_order_journal(status,device_sequence)")
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_a7_order_server_receipt ON offline_order_journal(server_receipt_id)")
        db.execSQL("CREATE TABLE IF NOT EXISTS offline_order_meta (id INTEGER NOT NULL PRIMARY KEY CHECK(id=1), last_sequence INTEGER NOT NULL)")
        // The CHECK allows only the single row with id 1. OR IGNORE seeds it once and keeps an
        // existing counter.
        db.execSQL("INSERT OR IGNORE INTO offline_order_meta(id,last_sequence) VALUES(1,0)")
        // The version is set to 4 on every call, whatever the earlier state.
        db.version = 4
    }

    private fun ensureColumn(db: SQLiteDatabase, table: String, column: String, definition: String) {
        // The table and column names are interpolated into SQL, and every call here passes
        // literals.
        val exists = db.rawQuery("PRAGMA table_info($table)", null).use { cursor ->
            val index = cursor.getColumnIndex("name")
            var found = false
            while (cursor.moveToNext()) {
                if (index >= 0 && cursor.getString(index) == column) {
                    found = true
                    break
                }
            }
            found
        }
        if (!exists) db.execSQL("ALTER TABLE $table ADD COLUMN $column $definition")
    }

    /**
     * Reading the number does not reserve it; the counter changes only through setSequence. For
     * example, last_sequence 41 yields 42, and the seeded 0 yields 1.
     */
    private fun nextSequence(db: SQLiteDatabase): Long = db.rawQuery("SELECT last_sequence+1 FROM offline_order_meta WHERE id=1", null).use { c ->
        check(c.moveToFirst()) { "A5_SEQUENCE_STATE_MISSING" }
        c.getLong(0).coerceAtLeast(1L)
    }

    private fun setSequence(db: SQLiteDatabase, sequence: Long) {
        val updated = db.update("offline_order_meta", ContentValues().apply { put("last_sequence", sequence) }, "id=1", null)
        check(updated == 1) { "A5_SEQUENCE_UPDATE_FAILED" }
    }

    private fun insertEncrypted(db: SQLiteDatabase, key: ByteArray, uuid: String, sequence: Long, payload: JSONObject, payloadHash: String, deviceSignature: String, envelope: JSONObject) {
        // The AAD binds the row to its uuid, sequence and payload hash, so the ciphertext opens
        // only when all three match exactly. The uuid is not lowercased here, so its case matters.
        val aad = aad(uuid, sequence, payloadHash)
        val encrypted = seal(key, aad, envelope.toString().toByteArray(StandardCharsets.UTF_8))
        val row = ContentValues().apply {
            // Missing payload fields are stored as 0 or an empty string, because optLong and
            // optString never fail.
            put("offline_order_uuid", uuid); put("device_sequence", sequence); put("store_id", payload.optLong("store_id")); put("sale_point_id", payload.optLong("sale_point_id")); put("lease_id", payload.optString("lease_id")); put("snapshot_id", payload.optString("snapshot_id")); put("snapshot_version", payload.optLong("snapshot_version")); put("status", "PENDING_LOCAL_ONLY"); put("payload_hash", payloadHash); put("device_signature_base64", deviceSignature); put("nonce", encrypted.first); put("ciphertext", encrypted.second); put("aad_hash", sha256(aad.toByteArray(StandardCharsets.UTF_8))); put("created_elapsed_ms", payload.optLong("created_elapsed_ms")); put("created_estimated_server_epoch", payload.optLong("created_estimated_server_epoch"))
        }
        // insertOrThrow throws on a duplicate uuid or device_sequence, so the check below is only
        // a fallback.
        val inserted = db.insertOrThrow("offline_order_journal", null, row)
        check(inserted != -1L) { "A5_LOCAL_ORDER_INSERT_FAILED" }
    }

    private fun count(db: SQLiteDatabase): Long = db.rawQuery("SELECT COUNT(*) FROM offline_order_journal", null).use { if (it.moveToFirst()) it.getLong(0) else 0L }

    private fun aad(uuid: String, sequence: Long, payloadHash: String): String = "YOREN_POS_OFFLINE_ORDER_A5:$uuid:$sequence:${payloadHash.lowercase(Locale.ROOT)}"

    private fun seal(key: ByteArray, aad: String, plain: ByteArray): Pair<ByteArray, ByteArray> {
        // A fresh random 12-byte nonce is drawn for every seal, because reusing a nonce with the
        // same AES-GCM key breaks both secrecy and authentication. The result pairs the nonce with
        // the ciphertext, whose 128-bit tag is appended by doFinal.
        val nonce = ByteArray(12).also { SecureRandom().nextBytes(it) }
        return nonce to Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
            updateAAD(aad.toByteArray(StandardCharsets.UTF_8))
        }.doFinal(plain)
    }

    /**
     * doFinal throws if the key, nonce, AAD or ciphertext differ in any way from what was sealed.
     */
    private fun openCipher(key: ByteArray, aad: String, iv: ByteArray, ciphertext: ByteArray): ByteArray = Cipher.getInstance("AES/GCM/NoPadding").apply {
        init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        updateAAD(aad.toByteArray(StandardCharsets.UTF_8))
    }.doFinal(ciphertext)

    /**
     * Any failure returns false: an unreadable descriptor, malformed PEM or Base64, or a signature
     * that does not match.
     */
    private fun verifyDeviceSignature(context: Context, canonical: String, signatureBase64: String): Boolean = runCatching {
        val descriptor = PosOfflineDeviceKeyStoreR617A2.descriptor(context)
        // This strips the PEM armour lines and whitespace, leaving the Base64 of the X.509 public
        // key.
        val pem = descriptor.publicKeyPem.lineSequence().filterNot { it.startsWith("-----") }.joinToString("").replace("\\s".toRegex(), "")
        val public = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.decode(pem, Base64.DEFAULT)))
        Signature.getInstance("SHA256withECDSA").run { initVerify(public); update(canonical.toByteArray(StandardCharsets.UTF_8)); verify(Base64.decode(signatureBase64, Base64.DEFAULT)) }
    }.getOrDefault(false)

    /**
     * Amounts are rounded half up to two decimals, e.g. 12.345 becomes 12.35 and null becomes
     * 0.00.
     */
    private fun moneyDecimal(value: Any?): BigDecimal = decimal(value).setScale(2, RoundingMode.HALF_UP)
    /**
     * A value that cannot be parsed throws A5_DECIMAL_INVALID instead of defaulting.
     */
    private fun decimal(value: Any?): BigDecimal = runCatching { BigDecimal(value?.toString() ?: "0") }.getOrElse { throw IllegalStateException("A5_DECIMAL_INVALID") }

    /**
     * Object keys are sorted, arrays keep their order and no whitespace is added, so equal content
     * always gives the same string, e.g. {"b":1,"a":[true,null]} becomes {"a":[true,null],"b":1}.
     * Numbers use toString, so 1 and 1.0 produce different strings.
     */
    private fun canonicalJson(value: Any?): String = when (value) {
        null, JSONObject.NULL -> "null"
        is JSONObject -> value.keys().asSequence().sorted().joinToString(prefix = "{", postfix = "}", separator = ",") { "${JSONObject.quote(it)}:${canonicalJson(value.opt(it))}" }
        is JSONArray -> (0 until value.length()).joinToString(prefix = "[", postfix = "]", separator = ",") { canonicalJson(value.opt(it)) }
        is String -> JSONObject.quote(value); is Boolean -> value.toString(); is Number -> value.toString(); else -> JSONObject.quote(value.toString())
    }
}
