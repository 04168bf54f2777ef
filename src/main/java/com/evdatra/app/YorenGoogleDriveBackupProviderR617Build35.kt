/*
 * Uploads an already encrypted backup file to Google Drive through a resumable upload session,
 * then checks the stored Drive object against the local package before recording a receipt.
 * `upload` validates the package, then either resumes the newest unfinished session found in
 * SQLite or starts a new one with `initiate`. It sends the file in 1 MiB chunks with
 * `uploadChunks`, and hands Drive's final object to `finalizeRemote`, which calls `verifyRemote`
 * and `persistReceipt`. Progress is kept in the sessions table through `persistSession` and
 * `persistOffset`, so an interrupted upload resumes from the last persisted byte. The upload URI
 * itself lives only in the secret store, keyed by session id; SQLite keeps only its hash. Every
 * HTTP request goes through `open`, which rejects any URL whose protocol, host or port differs
 * from `GOOGLE_APIS_BASE_URL`.
 */
package com.evdatra.app

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import java.io.BufferedInputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import org.json.JSONObject

/**
 * Google Drive resumable backup provider.
 *
 * Security boundaries:
 * - The encrypted backup artifact is streamed from disk and never copied into memory as a whole file.
 * - Access tokens are never persisted in SQLite.
 * - Drive resumable sessions are pinned to the Google API host (BuildConfig.GOOGLE_APIS_BASE_URL,
 *   https://www.googleapis.com) only.
 * - Provider upload success is not restore certification.
 */
class YorenGoogleDriveBackupProviderR617Build35(
    private val context: Context,
    private val db: SQLiteDatabase
) : YorenBackupProviderR617Build35 {
    /**
     * Written into every session and receipt row, and into the result JSON, by its enum name.
     */
    override val provider: YorenBackupProviderContractR617Build35.Provider =
        YorenBackupProviderContractR617Build35.Provider.GOOGLE_DRIVE

    /**
     * Returns the result JSON from `finalizeRemote`, or throws
     * IllegalArgumentException/IllegalStateException with a `build35_` code. Any thrown exception
     * leaves the session row and stored upload URI in place, so a later call with the same package
     * can resume.
     */
    override fun upload(
        pkg: YorenBackupProviderPackageR617Build35,
        providerAccount: String,
        accessToken: String
    ): JSONObject {
        // The schema must exist before `resumableSession` and the persist helpers query the
        // tables.
        YorenBackupProviderContractR617Build35.ensureSchema(db)
        require(accessToken.isNotBlank() && accessToken.length <= 8192) { "build35_access_token_invalid" }
        require(providerAccount.isNotBlank() && providerAccount.length <= 320) { "build35_provider_account_invalid" }
        // The file's size on disk must equal the size recorded in the package; otherwise the
        // Content-Range totals sent later would not match the bytes actually streamed.
        require(pkg.encryptedFile.isFile && pkg.encryptedBytes == pkg.encryptedFile.length()) { "build35_encrypted_package_missing" }
        // Allowed size is 1 byte to 8 GiB (8 × 1024³ = 8,589,934,592 bytes); an empty file is
        // rejected.
        require(pkg.encryptedBytes in 1..(8L * 1024 * 1024 * 1024)) { "build35_remote_size_invalid" }
        // Rehashes the whole file from disk, so a file changed after packaging fails here before
        // any network call is made.
        require(sha256File(pkg.encryptedFile).equals(pkg.encryptedSha256, ignoreCase = true)) { "build35_local_sha256_readback_failed" }
        require(md5File(pkg.encryptedFile).equals(pkg.encryptedMd5, ignoreCase = true)) { "build35_local_md5_readback_failed" }

        // Only a session whose backup set, account, device and SHA-256 all match, and whose state
        // is not terminal, is reused. Otherwise a fresh id is generated, with its dashes replaced
        // by underscores.
        val active = resumableSession(pkg)
        val sessionId = active?.first ?: UUID.randomUUID().toString().replace("-", "_")
        var offset = active?.second ?: 0L
        // Null for a new session id, or when the secret store no longer holds the URI. Either case
        // starts a new Drive session from byte 0.
        var uploadUri = YorenBackupProviderSecretStoreR617Build35.readUploadUri(context, sessionId)
        if (uploadUri == null) {
            uploadUri = initiate(pkg, providerAccount, accessToken)
            YorenBackupProviderSecretStoreR617Build35.saveUploadUri(context, sessionId, uploadUri)
            persistSession(sessionId, pkg, providerAccount, 0L, uploadUri, null, "UPLOAD_SESSION_READY", null)
            offset = 0L
        } else {
            // A stored URI may be stale, so Drive is asked how many bytes it already holds before
            // anything is sent.
            val resume = queryResumeStatus(uploadUri, pkg.encryptedBytes, accessToken)
            // A 404 or 410 means Drive discarded the session. The old URI is cleared and a new
            // session is opened under the same session id, restarting at 0.
            if (resume.expired) {
                YorenBackupProviderSecretStoreR617Build35.clear(context, sessionId)
                uploadUri = initiate(pkg, providerAccount, accessToken)
                YorenBackupProviderSecretStoreR617Build35.saveUploadUri(context, sessionId, uploadUri)
                offset = 0L
                persistSession(sessionId, pkg, providerAccount, 0L, uploadUri, null, "UPLOAD_SESSION_READY", null)
            } else if (resume.finalObject != null) {
                persistOffset(sessionId, pkg.encryptedBytes, "UPLOAD_COMPLETE_PENDING_VERIFY")
                return finalizeRemote(sessionId, pkg, resume.finalObject, accessToken)
            } else {
                // Takes the larger of Drive's count and the locally stored count. Example: Drive
                // reports 2,097,152 and SQLite holds 1,048,576, so upload resumes at 2,097,152.
                offset = resume.offset.coerceAtLeast(offset)
                persistOffset(sessionId, offset, "UPLOADING")
            }
        }

        val finalObject = uploadChunks(sessionId, uploadUri, pkg, offset, accessToken)
        return finalizeRemote(sessionId, pkg, finalObject, accessToken)
    }

    /**
     * Starts a resumable session. It POSTs only the JSON metadata, announces the body's type and
     * length in X-Upload-* headers, and returns the session URI from the Location header.
     */
    private fun initiate(pkg: YorenBackupProviderPackageR617Build35, account: String, token: String): String {
        val endpoint = URL("${BuildConfig.GOOGLE_APIS_BASE_URL}/upload/drive/v3/files?uploadType=resumable&fields=id,name,size,md5Checksum,appProperties,trashed")
        // These appProperties are what `verifyRemote` later reads back. The backup set id is cut
        // to 120 characters, and the account and device bindings are the first 32 hex characters
        // of their SHA-256.
        val metadata = JSONObject()
            .put("name", pkg.remoteFileName)
            .put("mimeType", "application/octet-stream")
            .put("appProperties", JSONObject()
                .put("yoren_backup_schema", "YOREN_DEVICE_BACKUP_B35")
                .put("yoren_backup_set_id", pkg.backupSetId.take(120))
                .put("yoren_sha256", pkg.encryptedSha256)
                .put("yoren_manifest_sha256", pkg.manifestSha256)
                .put("yoren_account_binding", sha256(account.toByteArray(Charsets.UTF_8)).take(32))
                .put("yoren_device_binding", sha256(pkg.deviceId.toByteArray(Charsets.UTF_8)).take(32)))
        val body = metadata.toString().toByteArray(Charsets.UTF_8)
        val connection = open(endpoint, token)
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
        connection.setRequestProperty("X-Upload-Content-Type", "application/octet-stream")
        connection.setRequestProperty("X-Upload-Content-Length", pkg.encryptedBytes.toString())
        // A fixed length makes the connection stream the body instead of buffering it; the length
        // must equal the bytes written below.
        connection.setFixedLengthStreamingMode(body.size)
        connection.outputStream.use { it.write(body) }
        val code = connection.responseCode
        // Unlike the other network steps, a non-2xx reply here throws IllegalArgumentException,
        // with up to 2048 characters of the error body attached.
        if (code !in 200..299) throw IllegalArgumentException("build35_drive_initiate_http_${code}:${errorBody(connection)}")
        // A missing Location header becomes an empty string, which fails the allow-list check.
        val location = connection.getHeaderField("Location") ?: ""
        require(validUploadUri(location)) { "build35_drive_upload_location_invalid" }
        return location
    }

    private fun queryResumeStatus(uploadUri: String, totalBytes: Long, token: String): ResumeStatus {
        require(validUploadUri(uploadUri)) { "build35_drive_resume_uri_invalid" }
        val connection = open(URL(uploadUri), token)
        connection.requestMethod = "PUT"
        connection.doOutput = true
        connection.setRequestProperty("Content-Length", "0")
        connection.setRequestProperty("Content-Range", "bytes */$totalBytes")
        connection.setFixedLengthStreamingMode(0)
        connection.outputStream.use { }
        val code = connection.responseCode
        return when (code) {
            // Example: `Range: bytes=0-1048575` gives offset 1,048,576. With no Range header,
            // `rangeEnd` yields -1, so the offset is 0.
            308 -> ResumeStatus((rangeEnd(connection.getHeaderField("Range")) + 1).coerceAtLeast(0))
            in 200..299 -> ResumeStatus(totalBytes, JSONObject(successBody(connection)))
            404, 410 -> ResumeStatus(0, null, expired = true)
            else -> throw IllegalStateException("build35_drive_resume_query_http_${code}:${errorBody(connection)}")
        }
    }

    /**
     * Streams the file from `startOffset` to the end in 1 MiB PUTs, persisting the offset after
     * each chunk Drive acknowledges. It returns Drive's file JSON from the final 2xx reply.
     */
    private fun uploadChunks(
        sessionId: String,
        uploadUri: String,
        pkg: YorenBackupProviderPackageR617Build35,
        startOffset: Long,
        token: String
    ): JSONObject {
        // Clamps a stored offset into [0, file size] before it is used to seek.
        var offset = startOffset.coerceIn(0, pkg.encryptedBytes)
        pkg.encryptedFile.inputStream().use { input ->
            var skipped = 0L
            // `skip` may skip fewer bytes than asked, so it loops. A return of zero or less is
            // treated as a failed seek rather than retried forever.
            while (skipped < offset) {
                val n = input.skip(offset - skipped)
                if (n <= 0L) throw IllegalStateException("build35_resume_seek_failed")
                skipped += n
            }
            val buffer = ByteArray(1024 * 1024)
            // Example: for a 2,500,000-byte file from 0, the chunks are 0-1048575, 1048576-2097151
            // and 2097152-2499999, the last one 402,848 bytes.
            while (offset < pkg.encryptedBytes) {
                val wanted = minOf(buffer.size.toLong(), pkg.encryptedBytes - offset).toInt()
                var read = 0
                // `read` may return fewer bytes than asked, so it loops until the chunk is full.
                // End of stream before that means the file shrank after hashing.
                while (read < wanted) {
                    val n = input.read(buffer, read, wanted - read)
                    if (n < 0) throw IllegalStateException("build35_upload_source_truncated")
                    read += n
                }
                val endInclusive = offset + read - 1
                val connection = open(URL(uploadUri), token)
                connection.requestMethod = "PUT"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/octet-stream")
                connection.setRequestProperty("Content-Length", read.toString())
                connection.setRequestProperty("Content-Range", "bytes $offset-$endInclusive/${pkg.encryptedBytes}")
                connection.setFixedLengthStreamingMode(read)
                connection.outputStream.use { it.write(buffer, 0, read) }
                val code = connection.responseCode
                when {
                    // 308: Drive reports how much it has persisted; the whole chunk must be covered.
                    code == 308 -> {
                        val drivePersisted = rangeEnd(connection.getHeaderField("Range")) + 1
                        // Drive must have persisted at least through this chunk's last byte and no
                        // more than the file size. A partial acknowledgement throws instead of
                        // re-sending the missing tail.
                        require(drivePersisted >= endInclusive + 1 && drivePersisted <= pkg.encryptedBytes) { "build35_drive_range_invalid" }
                        offset = drivePersisted
                        persistOffset(sessionId, offset, "UPLOADING")
                    }
                    code in 200..299 -> {
                        persistOffset(sessionId, pkg.encryptedBytes, "UPLOAD_COMPLETE_PENDING_VERIFY")
                        return JSONObject(successBody(connection))
                    }
                    // Authorization failures get their own code without the response body, so
                    // callers can tell them apart from other HTTP errors.
                    code == 401 || code == 403 -> throw IllegalStateException("build35_drive_auth_required_http_$code")
                    else -> throw IllegalStateException("build35_drive_upload_http_${code}:${errorBody(connection)}")
                }
            }
        }
        // Reached only when the loop ends without a 2xx reply, for example when the start offset
        // already equals the file size.
        throw IllegalStateException("build35_drive_final_response_missing")
    }

    /**
     * The order matters. The object is verified first, then the receipt is written, then the
     * session is marked verified, and only then is the upload URI cleared. A failure in
     * `verifyRemote` leaves the session resumable with its URI still stored.
     */
    private fun finalizeRemote(sessionId: String, pkg: YorenBackupProviderPackageR617Build35, finalObject: JSONObject, token: String): JSONObject {
        val remoteId = finalObject.optString("id", "").trim()
        // Restricts the id to 4–200 characters from [A-Za-z0-9_-] before it is placed in the
        // verification URL path.
        require(remoteId.matches(Regex("[A-Za-z0-9_-]{4,200}"))) { "build35_remote_id_invalid" }
        val verified = verifyRemote(remoteId, pkg, token)
        val receiptId = UUID.randomUUID().toString()
        persistReceipt(receiptId, sessionId, pkg, remoteId, verified)
        persistOffset(sessionId, pkg.encryptedBytes, "REMOTE_OBJECT_VERIFIED", remoteObjectId = remoteId)
        YorenBackupProviderSecretStoreR617Build35.clear(context, sessionId)
        // Reports `restore_certified` false. A verified upload here is recorded only as
        // REMOTE_OBJECT_VERIFIED.
        return JSONObject()
            .put("ok", true)
            .put("release", "YOREN_POS_OFFLINE_R617_FIX118_BUILD_FIX35_BACKUP_PROVIDER_GOOGLE_DRIVE_FOUNDATION")
            .put("provider", provider.name)
            .put("session_id", sessionId)
            .put("receipt_id", receiptId)
            .put("backup_set_id", pkg.backupSetId)
            .put("remote_object_id", remoteId)
            .put("remote_name", verified.getString("name"))
            .put("remote_size", verified.getLong("size"))
            .put("remote_md5", verified.getString("md5Checksum"))
            .put("encrypted_sha256", pkg.encryptedSha256)
            .put("manifest_sha256", pkg.manifestSha256)
            .put("verification_state", "REMOTE_OBJECT_VERIFIED")
            .put("restore_certified", false)
            .put("next_gate", "BUILD36_CLEAN_STATE_RESTORE_CERTIFICATION")
            .put("server_mutation", false)
    }

    /**
     * Fetches the file's metadata by id and requires the id, name, backup-set property and device
     * binding to match. Size, MD5, both SHA-256 properties and the trashed flag go to the policy
     * check.
     */
    private fun verifyRemote(remoteId: String, pkg: YorenBackupProviderPackageR617Build35, token: String): JSONObject {
        val url = URL("${BuildConfig.GOOGLE_APIS_BASE_URL}/drive/v3/files/$remoteId?fields=id,name,size,md5Checksum,appProperties,trashed")
        val connection = open(url, token)
        connection.requestMethod = "GET"
        val code = connection.responseCode
        if (code !in 200..299) throw IllegalArgumentException("build35_drive_verify_http_${code}:${errorBody(connection)}")
        val json = JSONObject(successBody(connection))
        require(json.optString("id") == remoteId) { "build35_drive_object_id_mismatch" }
        require(json.optString("name") == pkg.remoteFileName) { "build35_drive_name_mismatch" }
        // The properties set in `initiate` are required; an object without them fails outright.
        val props = json.optJSONObject("appProperties") ?: throw IllegalStateException("build35_drive_properties_missing")
        require(props.optString("yoren_backup_set_id") == pkg.backupSetId.take(120)) { "build35_drive_backup_set_property_mismatch" }
        require(props.optString("yoren_device_binding") == sha256(pkg.deviceId.toByteArray(Charsets.UTF_8)).take(32)) { "build35_drive_device_property_mismatch" }
        require(YorenBackupProviderPolicyR617Build35.remoteVerificationSatisfied(
            expectedBytes = pkg.encryptedBytes,
            actualBytes = json.optLong("size", -1),
            expectedMd5 = pkg.encryptedMd5,
            actualMd5 = json.optString("md5Checksum"),
            expectedSha256 = pkg.encryptedSha256,
            providerSha256 = props.optString("yoren_sha256"),
            expectedManifestSha256 = pkg.manifestSha256,
            providerManifestSha256 = props.optString("yoren_manifest_sha256"),
            trashed = json.optBoolean("trashed", true)
        )) { "build35_drive_remote_verification_failed" }
        return json
    }

    /**
     * Returns the id and uploaded byte count of the most recently updated matching session that is
     * neither verified nor terminally failed, or null.
     */
    private fun resumableSession(pkg: YorenBackupProviderPackageR617Build35): Pair<String, Long>? {
        db.rawQuery(
            """
            SELECT session_id,uploaded_bytes FROM yoren_backup_provider_sessions_b35
            WHERE provider='GOOGLE_DRIVE' AND backup_set_id=? AND account_user_id=? AND device_id=? AND encrypted_sha256=?
              AND state NOT IN ('REMOTE_OBJECT_VERIFIED','FAILED_TERMINAL')
            ORDER BY updated_at DESC LIMIT 1
            """.trimIndent(),
            arrayOf(pkg.backupSetId, pkg.accountId.toString(), pkg.deviceId, pkg.encryptedSha256)
        ).use { cursor ->
            return if (cursor.moveToFirst()) Pair(cursor.getString(0), cursor.getLong(1)) else null
        }
    }

    /**
     * Writes a full session row. CONFLICT_REPLACE overwrites any conflicting row, which is how a
     * restarted session id gets new values.
     */
    private fun persistSession(
        sessionId: String,
        pkg: YorenBackupProviderPackageR617Build35,
        account: String,
        offset: Long,
        uploadUri: String,
        remoteObjectId: String?,
        state: String,
        failure: String?
    ) {
        val now = java.time.Instant.now().toString()
        val row = ContentValues().apply {
            put("session_id", sessionId)
            put("provider", provider.name)
            put("backup_set_id", pkg.backupSetId)
            put("account_user_id", pkg.accountId)
            put("device_id", pkg.deviceId)
            // Stores the provider account lowercased and hashed, cut to 32 hex characters, rather
            // than the account string itself.
            put("provider_account", sha256(account.lowercase(Locale.ROOT).toByteArray(Charsets.UTF_8)).take(32))
            put("encrypted_path", pkg.encryptedFile.absolutePath)
            put("encrypted_sha256", pkg.encryptedSha256)
            put("encrypted_md5", pkg.encryptedMd5)
            put("manifest_sha256", pkg.manifestSha256)
            put("total_bytes", pkg.encryptedBytes)
            put("uploaded_bytes", offset)
            // Only the SHA-256 of the upload URI reaches SQLite; the URI itself stays in the
            // secret store.
            put("upload_uri_sha256", sha256(uploadUri.toByteArray(Charsets.UTF_8)))
            if (remoteObjectId == null) putNull("remote_object_id") else put("remote_object_id", remoteObjectId)
            put("state", state)
            if (failure == null) putNull("failure_code") else put("failure_code", failure)
            put("created_at", now)
            put("updated_at", now)
        }
        if (db.insertWithOnConflict("yoren_backup_provider_sessions_b35", null, row, SQLiteDatabase.CONFLICT_REPLACE) == -1L) {
            throw IllegalStateException("build35_session_write_failed")
        }
    }

    /**
     * Updates progress and state on an existing session row. It throws if the policy forbids the
     * state change or if the update does not touch exactly one row.
     */
    private fun persistOffset(sessionId: String, offset: Long, state: String, failure: String? = null, remoteObjectId: String? = null) {
        val current = db.rawQuery(
            "SELECT state FROM yoren_backup_provider_sessions_b35 WHERE session_id=? LIMIT 1",
            arrayOf(sessionId)
        ).use { if (it.moveToFirst()) it.getString(0) else null }
        // Unknown state names parse to null, and the transition check is then skipped instead of
        // failing.
        val currentState = current?.let { runCatching { YorenBackupProviderPolicyR617Build35.SessionState.valueOf(it) }.getOrNull() }
        val nextState = runCatching { YorenBackupProviderPolicyR617Build35.SessionState.valueOf(state) }.getOrNull()
        if (currentState != null && nextState != null && !YorenBackupProviderPolicyR617Build35.canTransition(currentState, nextState)) {
            throw IllegalStateException("build35_session_transition_invalid:$currentState:$nextState")
        }
        val values = ContentValues().apply {
            put("uploaded_bytes", offset)
            put("state", state)
            put("updated_at", java.time.Instant.now().toString())
            // A null failure clears any earlier failure code, while a null remoteObjectId leaves
            // the stored id unchanged.
            if (failure == null) putNull("failure_code") else put("failure_code", failure)
            if (remoteObjectId != null) put("remote_object_id", remoteObjectId)
        }
        if (db.update("yoren_backup_provider_sessions_b35", values, "session_id=?", arrayOf(sessionId)) != 1) {
            throw IllegalStateException("build35_session_update_failed")
        }
    }

    /**
     * Inserts a receipt row with `restore_certified` 0. CONFLICT_ABORT makes a duplicate receipt
     * fail with `build35_receipt_write_failed` instead of overwriting.
     */
    private fun persistReceipt(receiptId: String, sessionId: String, pkg: YorenBackupProviderPackageR617Build35, remoteId: String, remote: JSONObject) {
        val row = ContentValues().apply {
            put("receipt_id", receiptId)
            put("session_id", sessionId)
            put("provider", provider.name)
            put("backup_set_id", pkg.backupSetId)
            put("account_user_id", pkg.accountId)
            put("device_id", pkg.deviceId)
            put("remote_object_id", remoteId)
            put("remote_name", remote.optString("name", pkg.remoteFileName))
            put("remote_size", remote.optLong("size", -1))
            put("remote_md5", remote.optString("md5Checksum"))
            put("encrypted_sha256", pkg.encryptedSha256)
            put("manifest_sha256", pkg.manifestSha256)
            put("verification_state", "REMOTE_OBJECT_VERIFIED")
            put("restore_certified", 0)
            put("created_at", java.time.Instant.now().toString())
        }
        if (db.insertWithOnConflict("yoren_backup_provider_receipts_b35", null, row, SQLiteDatabase.CONFLICT_ABORT) == -1L) {
            throw IllegalStateException("build35_receipt_write_failed")
        }
    }

    /**
     * Applies the origin pin and shared connection settings for every request, including the
     * upload URIs returned by Drive.
     */
    private fun open(url: URL, token: String): HttpURLConnection {
        val api = URL(BuildConfig.GOOGLE_APIS_BASE_URL)
        require(url.protocol == api.protocol) { "build35_https_required" }
        // `URL.port` is -1 when no port is written, so a URL with an explicit default port does
        // not match a base URL without one, and vice versa.
        require(url.host == api.host && url.port == api.port) { "build35_google_origin_required" }
        val connection = url.openConnection() as HttpURLConnection
        connection.connectTimeout = 20_000
        connection.readTimeout = 45_000
        // With redirects off, 3xx replies such as the resumable 308 come back as response codes
        // for the callers to handle.
        connection.instanceFollowRedirects = false
        connection.useCaches = false
        connection.setRequestProperty("Authorization", "Bearer $token")
        connection.setRequestProperty("Accept", "application/json")
        return connection
    }

    private fun validUploadUri(value: String): Boolean = YorenBackupProviderPolicyR617Build35.isAllowedDriveResumableUri(value)

    /**
     * Takes the number after the dash in `bytes=a-b`. A missing or unparsable header gives -1, so
     * that "end + 1" means zero bytes held.
     */
    private fun rangeEnd(value: String?): Long = value.orEmpty().substringAfter("bytes=", "").substringAfter('-', "-1").toLongOrNull() ?: -1L
    private fun successBody(c: HttpURLConnection): String = c.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
    /**
     * Never throws. It returns at most 2048 characters, or an empty string when there is no error
     * stream or reading fails.
     */
    private fun errorBody(c: HttpURLConnection): String = runCatching { c.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText().take(2048) }.orEmpty() }.getOrDefault("")
    private fun sha256File(file: File): String = digestFile(file, "SHA-256")
    private fun md5File(file: File): String = digestFile(file, "MD5")

    /**
     * Hashes the file in 64 KiB reads so the whole file is never held in memory, and returns
     * lowercase hex at two characters per byte.
     */
    private fun digestFile(file: File, algorithm: String): String {
        val digest = MessageDigest.getInstance(algorithm)
        BufferedInputStream(file.inputStream()).use { input ->
            val buffer = ByteArray(1024 * 64)
            while (true) {
                val n = input.read(buffer)
                if (n < 0) break
                digest.update(buffer, 0, n)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private fun sha256(value: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(value).joinToString("") { "%02x".format(it) }

    /**
     * `offset` is the next byte to send; `finalObject` is set only when Drive already holds the
     * complete file; `expired` asks the caller to start a new session.
     */
    private data class ResumeStatus(val offset: Long, val finalObject: JSONObject? = null, val expired: Boolean = false)
}
