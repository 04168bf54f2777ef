package com.evdatra.app

import android.content.ContentValues
import android.content.Context
import android.content.ContextWrapper
import android.database.sqlite.SQLiteDatabase
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import com.evdatra.app.YorenRestoreCertificationPolicyR617Build36.State

/**
 * BUILD36 restore certification: a BUILD35 backup on Google Drive is fetched, checked against its
 * remote metadata, decrypted and restored into a clean sandbox (its own database and files, never
 * the live data), then counted and read back. Only a run that passes every step is recorded as
 * VERIFIED_RESTORE_PASS. Certifications are kept in the live store's database.
 */
class YorenRestoreCertificationR617Build36(private val context: Context, private val store: OfflineBridgeStore) {
    private val db: SQLiteDatabase get() = store.writableDatabase.also { ensureSchema(it) }

    fun capabilities(accountId: Long, deviceId: String): JSONObject {
        val passes = db.rawQuery(
            "SELECT COUNT(*) FROM $TABLE WHERE account_user_id=? AND device_id=? AND verification_state='VERIFIED_RESTORE_PASS'",
            arrayOf(accountId.toString(), deviceId),
        ).use { if (it.moveToFirst()) it.getInt(0) else 0 }
        return JSONObject()
            .put("release", YorenRestoreCertificationPolicyR617Build36.RELEASE)
            .put("provider", YorenBackupProviderContractR617Build35.Provider.GOOGLE_DRIVE.name)
            .put("drive_scope", YorenBackupProviderContractR617Build35.DRIVE_SCOPE)
            .put("clean_sandbox_required", YorenRestoreCertificationPolicyR617Build36.CLEAN_SANDBOX_REQUIRED)
            .put("verified_restore_pass_receipts", passes)
            .put("latest", latestCertification(accountId, deviceId) ?: JSONObject.NULL)
            .put("server_mutation", false)
    }

    fun latestCertification(accountId: Long, deviceId: String): JSONObject? = db.rawQuery(
        "SELECT certification_id,remote_object_id,backup_set_id,verification_state,failed_step,clean_sandbox_verified,live_business_data_mutated,server_mutation,restored_records,created_at FROM $TABLE WHERE account_user_id=? AND device_id=? ORDER BY created_at DESC LIMIT 1",
        arrayOf(accountId.toString(), deviceId),
    ).use { c ->
        if (!c.moveToFirst()) null else JSONObject()
            .put("certification_id", c.getString(0)).put("remote_object_id", c.getString(1)).put("backup_set_id", c.getString(2))
            .put("verification_state", c.getString(3)).put("failed_step", c.getString(4) ?: "")
            .put("clean_sandbox_verified", c.getInt(5) == 1).put("live_business_data_mutated", c.getInt(6) == 1)
            .put("server_mutation", c.getInt(7) == 1).put("restored_records", c.getInt(8)).put("created_at", c.getString(9))
    }

    /** The BUILD35 backups of this Drive account (drive.file scope: only files the app made). */
    fun listGoogleDriveCandidates(providerAccount: String, accessToken: String): JSONArray {
        val q = "appProperties has { key='yoren_backup_schema' and value='${YorenBackupProviderContractR617Build35.BACKUP_SCHEMA}' } and trashed=false"
        val response = JSONObject(get("/drive/v3/files?q=${URLEncoder.encode(q, "UTF-8")}&fields=files(id,name,size,md5Checksum,appProperties,trashed)", accessToken) { it.readBytes() }.toString(Charsets.UTF_8))
        val binding = sha256(providerAccount.toByteArray(Charsets.UTF_8)).take(32)
        val out = JSONArray()
        val files = response.optJSONArray("files") ?: JSONArray()
        for (i in 0 until files.length()) {
            val file = files.getJSONObject(i)
            val props = file.optJSONObject("appProperties") ?: continue
            if (props.optString("yoren_account_binding") != binding) continue
            out.put(JSONObject().put("remote_object_id", file.optString("id")).put("name", file.optString("name"))
                .put("size_bytes", file.optLong("size", -1)).put("backup_set_id", props.optString("yoren_backup_set_id"))
                .put("encrypted_sha256", props.optString("yoren_sha256")).put("manifest_sha256", props.optString("yoren_manifest_sha256")))
        }
        return out
    }

    fun certifyGoogleDrive(remoteObjectId: String, accountId: Long, deviceId: String, providerAccount: String, accessToken: String, password: CharArray): JSONObject {
        val certificationId = UUID.randomUUID().toString()
        val sandbox = File(context.cacheDir, "build36_sandbox_$certificationId").canonicalFile
        val steps = JSONArray()
        var state = State.ACQUIRED_ENCRYPTED_OBJECT
        var backupSetId = ""
        var restored = 0
        var liveMutated = false
        fun advance(to: State) {
            check(YorenRestoreCertificationPolicyR617Build36.canTransition(state, to)) { "build36_transition_invalid:$state:$to" }
            state = to; steps.put(to.name)
        }
        var failure: String? = null
        try {
            require(YorenRestoreCertificationFieldPolicyR617Build36Fix1.validRemoteObjectId(remoteObjectId)) { "build36_remote_object_id_invalid" }
            require(sandbox.mkdirs()) { "build36_sandbox_create_failed" }
            val meta = JSONObject(get("/drive/v3/files/$remoteObjectId?fields=id,name,size,md5Checksum,appProperties,trashed", accessToken) { it.readBytes() }.toString(Charsets.UTF_8))
            val encrypted = File(sandbox, "object.yoren")
            get("/drive/v3/files/$remoteObjectId?alt=media", accessToken) { input -> encrypted.outputStream().use { input.copyTo(it) } }
            steps.put(state.name)
            val header = YorenBackupProviderPackageBuilderR617Build35.header(encrypted) ?: throw IllegalStateException("build36_package_format_invalid")
            val props = meta.optJSONObject("appProperties") ?: JSONObject()
            val md5 = YorenBackupProviderPackageBuilderR617Build35.digest(encrypted, "MD5")
            val sha = YorenBackupProviderPackageBuilderR617Build35.digest(encrypted, "SHA-256")
            check(YorenRestoreCertificationPolicyR617Build36.remoteObjectMatches(
                remoteObjectId, meta.optString("id"), encrypted.length(), meta.optLong("size", -1), md5, meta.optString("md5Checksum"),
                sha, props.optString("yoren_sha256"), header.optString("manifest_sha256"), props.optString("yoren_manifest_sha256"),
                props.optString("yoren_account_binding"), sha256(providerAccount.toByteArray(Charsets.UTF_8)).take(32), meta.optBoolean("trashed", true),
            )) { "build36_remote_object_mismatch" }
            advance(State.REMOTE_OBJECT_VERIFIED)
            backupSetId = header.optString("backup_set_id")
            // The sandbox is a context whose files live under the sandbox folder, so the restore
            // writes its archive files and media there and not into the live store.
            val sandboxContext = object : ContextWrapper(context.applicationContext) {
                override fun getFilesDir(): File = File(sandbox, "files").apply { mkdirs() }
            }
            val archive = File(File(sandboxContext.filesDir, "lk24h_native_archive_exports").apply { mkdirs() }, "restore.zip")
            YorenBackupProviderPackageBuilderR617Build35.decrypt(encrypted, archive, password)
            check(YorenBackupProviderPackageBuilderR617Build35.digest(archive, "SHA-256") == header.optString("inner_archive_sha256")) { "build36_decrypted_checksum_mismatch" }
            advance(State.DECRYPTED_PACKAGE_VERIFIED)
            check(YorenDeviceBackupRestoreR617Build29.isBuild29Bundle(archive)) { "build36_build29_payload_invalid" }
            advance(State.BUILD29_PAYLOAD_VERIFIED)
            val liveBefore = liveFingerprint()
            SQLiteDatabase.openOrCreateDatabase(File(sandbox, "restore.db"), null).use { sandboxDb ->
                // The sandbox gets the live database's tables and indexes, empty.
                db.rawQuery("SELECT sql FROM sqlite_master WHERE type IN ('table','index') AND sql IS NOT NULL AND name NOT LIKE 'sqlite_%' AND name<>'android_metadata' ORDER BY type DESC", null).use { c ->
                    while (c.moveToNext()) sandboxDb.execSQL(c.getString(0))
                }
                NativeArchiveSchema.ensureForCreate(sandboxDb)
                advance(State.CLEAN_SANDBOX_CREATED)
                val imported = YorenDeviceBackupRestoreR617Build29.importInnerArchive(sandboxContext, sandboxDb,
                    NativeArchiveTransfer(sandboxContext, sandboxDb, NativeArchiveFileStore(sandboxContext)), archive, accountId.toString(), deviceId)
                check(imported.ok && imported.data.optString("verification_state") == "VERIFIED_READBACK_PASS") { "build36_clean_restore_failed:${imported.error}" }
                advance(State.CLEAN_RESTORE_IMPORTED)
                check(imported.data.optString("readback_inventory_sha256") == header.optString("manifest_sha256")) { "build36_inventory_mismatch" }
                restored = imported.data.optInt("imported", 0) + imported.data.optInt("skipped", 0)
                fun count(sql: String, vararg args: String) = sandboxDb.rawQuery(sql, args).use { if (it.moveToFirst()) it.getInt(0) else -1 }
                check(count("SELECT COUNT(*) FROM native_archive_records WHERE account_id=? AND device_id=?", accountId.toString(), deviceId) == restored && imported.data.optInt("conflicts", 0) == 0) { "build36_restored_count_mismatch" }
                advance(State.COUNTS_HASHES_VERIFIED)
                // Every restored coverage row points at a restored record.
                check(count("SELECT COUNT(*) FROM yoren_device_entity_coverage_b27 c LEFT JOIN native_archive_records r ON r.record_key=c.record_key WHERE r.record_key IS NULL") == 0) { "build36_relation_orphans" }
                advance(State.RELATIONS_VERIFIED)
                // Every restored dataset generation has its pages.
                check(count("SELECT COUNT(*) FROM yoren_device_dataset_index_b28 i WHERE i.account_user_id=? AND i.device_id=? AND NOT EXISTS (SELECT 1 FROM yoren_device_dataset_pages_b28 p WHERE p.dataset_key=i.dataset_key AND p.snapshot_id=i.snapshot_id AND p.account_user_id=i.account_user_id AND p.device_id=i.device_id)", accountId.toString(), deviceId) == 0) { "build36_generation_pages_missing" }
                advance(State.GENERATIONS_VERIFIED)
                sandboxDb.rawQuery("SELECT local_path FROM yoren_device_media_index_b28 WHERE account_user_id=? AND device_id=? AND state='MEDIA_BACKUP_READY'", arrayOf(accountId.toString(), deviceId)).use { c ->
                    while (c.moveToNext()) check(File(c.getString(0)).isFile) { "build36_media_missing" }
                }
                advance(State.MEDIA_VERIFIED)
                check(YorenDeviceBackupRestoreR617Build29.readiness(sandboxContext, sandboxDb, accountId, deviceId).optBoolean("ready")) { "build36_restored_readiness_failed" }
                advance(State.READINESS_VERIFIED)
            }
            // The live data is exactly as it was before the restore.
            liveMutated = liveFingerprint() != liveBefore
            check(!liveMutated) { "build36_live_data_changed" }
            advance(State.REGRESSION_VERIFIED)
            advance(State.VERIFIED_RESTORE_PASS)
        } catch (error: Throwable) {
            failure = error.message ?: error.javaClass.simpleName
            if (state != State.FAILED && YorenRestoreCertificationPolicyR617Build36.canTransition(state, State.FAILED)) steps.put(State.FAILED.name)
            state = State.FAILED
        } finally {
            password.fill('\u0000')
            sandbox.deleteRecursively()
        }
        val createdAt = Instant.now().toString()
        val result = JSONObject()
            .put("certification_id", certificationId)
            .put("remote_object_id", remoteObjectId)
            .put("backup_set_id", backupSetId)
            .put("verification_state", state.name)
            .put("steps", steps)
            .put("error", failure ?: JSONObject.NULL)
            .put("restored_records", restored)
            .put("clean_sandbox_verified", state == State.VERIFIED_RESTORE_PASS)
            .put("live_business_data_mutated", liveMutated)
            .put("server_mutation", false)
            .put("created_at", createdAt)
        db.insertOrThrow(TABLE, null, ContentValues().apply {
            put("certification_id", certificationId); put("account_user_id", accountId); put("device_id", deviceId)
            put("remote_object_id", remoteObjectId); put("backup_set_id", backupSetId); put("verification_state", state.name)
            put("failed_step", failure); put("clean_sandbox_verified", if (state == State.VERIFIED_RESTORE_PASS) 1 else 0)
            put("live_business_data_mutated", if (liveMutated) 1 else 0); put("server_mutation", 0); put("restored_records", restored)
            put("evidence_json", result.toString()); put("created_at", createdAt)
        })
        return result
    }

    private fun liveFingerprint(): String = db.rawQuery("SELECT COUNT(*), COALESCE(MAX(updated_at),'') FROM native_archive_records", null).use {
        if (it.moveToFirst()) "${it.getInt(0)}|${it.getString(1)}" else ""
    }

    private fun <T> get(pathAndQuery: String, token: String, read: (InputStream) -> T): T {
        val url = URL(BuildConfig.GOOGLE_APIS_BASE_URL + pathAndQuery)
        check(YorenRestoreCertificationPolicyR617Build36.isAllowedDriveFilesUri(url.toString())) { "build36_drive_origin_required" }
        val connection = url.openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 20_000
            connection.readTimeout = 60_000
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("Authorization", "Bearer $token")
            val code = connection.responseCode
            if (code == 401 || code == 403) throw IllegalStateException("build36_drive_auth_required_http_$code")
            if (code !in 200..299) throw IllegalStateException("build36_drive_http_$code")
            return connection.inputStream.use(read)
        } finally {
            connection.disconnect()
        }
    }

    private fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    companion object {
        private const val TABLE = "yoren_restore_certifications_b36"

        private fun ensureSchema(db: SQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS $TABLE (certification_id TEXT PRIMARY KEY, account_user_id INTEGER NOT NULL, device_id TEXT NOT NULL, " +
                    "remote_object_id TEXT NOT NULL, backup_set_id TEXT NOT NULL, verification_state TEXT NOT NULL, failed_step TEXT, " +
                    "clean_sandbox_verified INTEGER NOT NULL, live_business_data_mutated INTEGER NOT NULL, server_mutation INTEGER NOT NULL, " +
                    "restored_records INTEGER NOT NULL, evidence_json TEXT NOT NULL, created_at TEXT NOT NULL)"
            )
        }
    }
}
