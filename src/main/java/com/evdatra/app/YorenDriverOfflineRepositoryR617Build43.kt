/*
 * Builds a read-only snapshot of the driver's offline trip mirror from the local SQLite store,
 * with no network call. load reads the stored user id from shared preferences and the device
 * identity, then scans up to 500 driver_trip archive rows for that account and device, newest
 * first. Each row gets checks for JSON parsing, a SHA-256 checksum match, integrity and sync
 * state, and a coverage row, and the resulting flags go to
 * YorenDriverOfflinePolicyR617Build43.evaluate. Rows it refuses, or rows without a positive job
 * id, only raise the blocked count. Accepted rows gain pickup and dropoff text from the payload
 * and per-job media and track counts from the b28 index tables.
 */
package com.evdatra.app

import android.content.Context
import android.database.sqlite.SQLiteDatabase

import java.io.File
import java.security.MessageDigest
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

/**
 * Read-only repository for the native Driver offline mirror.
 *
 * It performs no server request.  Every listed row has passed account/device
 * ownership, payload integrity, full-field coverage checks and the offline
 * policy.
 */
class YorenDriverOfflineRepositoryR617Build43(context: Context) {
    /**
     * One browsable trip, with fields taken from the payload root where present and from the
     * archive row columns otherwise, plus the policy verdict and the counts of verified media
     * files and track points for the job.
     */
    data class JobSummary(
        val jobId: Long,
        val code: String,
        val status: String,
        val kind: String,
        val serviceType: String,
        val updatedAt: String,
        val verifiedAt: String,
        val payloadChecksum: String,
        val sourceRevision: String,
        val readiness: YorenDriverOfflinePolicyR617Build43.Readiness,
        val readinessCode: String,
        val pickup: String,
        val dropoff: String,
        val totalFare: Long,
        val mediaCount: Int,
        val trackCount: Int,
        val payload: JSONObject,
    )

    /**
     * Totals over media files whose on-disk size and SHA-256 both match their index row.
     */
    data class MediaSummary(val count: Int, val bytes: Long)
    /**
     * Track points for one job, with the smallest and largest created_at strings; both strings are
     * empty when no point carries a timestamp.
     */
    data class TrackSummary(val count: Int, val firstAt: String, val lastAt: String)

    /**
     * Result of load; serverMutation and autoUpload keep their false defaults because load never
     * passes them.
     */
    data class Snapshot(
        val userId: Long,
        val deviceId: String,
        val jobs: List<JobSummary>,
        val blockedRecords: Int,
        val tracksDatasetReady: Boolean,
        val mediaDatasetReady: Boolean,
        val serverMutation: Boolean = false,
        val autoUpload: Boolean = false,
    )

    /**
     * The application context is held rather than the passed one, so the repository does not
     * retain a shorter-lived context.
     */
    private val app = context.applicationContext
    /**
     * One store helper is shared by load and the public summary overloads; close releases it.
     */
    private val helper = OfflineBridgeStore(app)

    fun close() { helper.close() }

    /**
     * Returns an empty snapshot with both dataset flags false when no positive user id is stored
     * or the device id is blank, and no database is opened in that case.
     */
    fun load(): Snapshot {
        val prefs = app.getSharedPreferences("lk24h_prefs", Context.MODE_PRIVATE)
        // coerceAtLeast turns a stored negative id into 0, which the next check treats like a
        // missing id.
        val userId = prefs.getLong("retention_user_id", 0L).coerceAtLeast(0L)
        val deviceId = CanonicalDeviceIdentity.getOrCreate(app)
        if (userId <= 0L || deviceId.isBlank()) {
            return Snapshot(userId, deviceId, emptyList(), 0, false, false)
        }
        val db = helper.readableDatabase
        // Dataset flags are computed once per load and reported whatever happens to the individual
        // jobs.
        val tracksReady = datasetReady(db, "driver:account:tracks", userId, deviceId)
        val mediaReady = datasetReady(db, "driver:account:media", userId, deviceId)
        val jobs = mutableListOf<JobSummary>()
        var blocked = 0
        // Account and device are bound as parameters, and LIMIT 500 caps the scan, so rows beyond
        // the 500 newest are neither listed nor counted as blocked.
        db.rawQuery(
            """SELECT record_key,account_id,device_id,driver_id,entity_id,code,status,
                      payload_json,payload_checksum,source_revision,updated_at,verified_at,
                      sync_state,integrity_state,server_deleted_at,local_deleted_at
               FROM native_archive_records
               WHERE domain='driver_trip' AND role='driver' AND account_id=? AND device_id=?
               ORDER BY updated_at DESC, entity_id DESC LIMIT 500""",
            arrayOf(userId.toString(), deviceId),
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val recordKey = cursor.getString(0)
                val accountId = cursor.getString(1).toLongOrNull() ?: 0L
                val rowDevice = cursor.getString(2).orEmpty()
                // A null or non-numeric driver id becomes 0 and serves only as the fallback for
                // driver_user_id in the payload root.
                val driverRowId = cursor.getString(3)?.toLongOrNull() ?: 0L
                val jobId = cursor.getString(4)?.toLongOrNull() ?: 0L
                val payloadJson = cursor.getString(7).orEmpty()
                val payloadChecksum = cursor.getString(8).orEmpty()
                // Malformed JSON yields a null payload, which forces checksum and coverage to
                // false and later blocks the row.
                val payload = runCatching { JSONObject(payloadJson) }.getOrNull()
                // The checksum must be 64 hex characters equal to the SHA-256 of the exact stored
                // JSON text, compared case-insensitively, so an uppercase stored digest still
                // matches the lowercase hex from sha256.
                val checksumValid = payload != null &&
                    Regex("[0-9a-fA-F]{64}").matches(payloadChecksum) &&
                    sha256(payloadJson).equals(payloadChecksum, ignoreCase = true)
                // validatePayload counts only by not throwing, and the value comes from
                // coverageRowReady; any exception, including checkNotNull on a null record key,
                // yields false.
                val coverageReady = payload != null &&
                    runCatching {
                        YorenDeviceDataCoverageR617Build27.validatePayload("driver", "driver", payload)
                        coverageRowReady(db, checkNotNull(recordKey), userId, deviceId)
                    }.getOrDefault(false)
                val root = payload?.optJSONObject("root") ?: JSONObject()
                // The payload's driver_user_id overrides the row's driver_id column when present.
                val effectiveDriverUserId = root.optLong("driver_user_id", driverRowId)
                // The last two flags report a pending local purge and a server-side deletion.
                val verdict = YorenDriverOfflinePolicyR617Build43.evaluate(
                    userId,
                    accountId,
                    effectiveDriverUserId,
                    rowDevice == deviceId,
                    checksumValid && cursor.getString(13) == "PAYLOAD_VERIFIED",
                    coverageReady,
                    cursor.getString(12) == "APP_PROOF_ACKED",
                    !cursor.getString(15).isNullOrBlank(),
                    !cursor.getString(14).isNullOrBlank(),
                )
                // Rejected rows are counted, not listed; the payload null test also lets payload
                // be used as non-null below.
                if (!verdict.canBrowse || payload == null) {
                    blocked += 1
                    continue
                }
                // A browsable row still needs a positive entity id, because the media and track
                // lookups key on it.
                if (jobId <= 0L) {
                    blocked += 1
                    continue
                }
                val related = payload.optJSONObject("related") ?: JSONObject()
                val waypoints = related.optJSONArray("job_waypoints") ?: JSONArray()
                // Pickup is the lowest-seq waypoint's address, falling back to the newest ledger's
                // pickup_summary when blank; dropoff uses the highest seq.
                val pickup = waypointAddress(waypoints, first = true)
                    .ifBlank { latestLedgerSummary(related, "pickup_summary") }
                val dropoff = waypointAddress(waypoints, first = false)
                    .ifBlank { latestLedgerSummary(related, "dropoff_summary") }
                // Each accepted job runs its own media and track queries, so cost grows with the
                // number of accepted rows.
                val media = mediaSummary(db, jobId, userId, deviceId)
                val tracks = trackSummary(db, jobId, userId, deviceId)
                // A blank code becomes JOB-42 for jobId 42; totalFare tries total_fare_vnd, then
                // price_final, then price_est, then 0.
                jobs += JobSummary(
                    jobId = jobId,
                    code = cursor.getString(5).orEmpty().ifBlank { "JOB-$jobId" },
                    status = root.optString("status", cursor.getString(6).orEmpty()),
                    kind = root.optString("kind", ""),
                    serviceType = root.optString("service_type", ""),
                    updatedAt = payload.optString("entity_updated_at", cursor.getString(10).orEmpty()),
                    verifiedAt = cursor.getString(11).orEmpty(),
                    payloadChecksum = payloadChecksum.lowercase(Locale.ROOT),
                    sourceRevision = cursor.getString(9).orEmpty(),
                    readiness = verdict.readiness,
                    readinessCode = verdict.code,
                    pickup = pickup,
                    dropoff = dropoff,
                    totalFare = root.optLong("total_fare_vnd", root.optLong("price_final", root.optLong("price_est", 0L))),
                    mediaCount = media.count,
                    trackCount = tracks.count,
                    payload = payload,
                )
            }
        }
        // blocked counts policy rejections and nonpositive job ids together.
        return Snapshot(userId, deviceId, jobs, blocked, tracksReady, mediaReady)
    }

    /**
     * Public overloads take the helper's readable database and delegate to the private versions.
     */
    fun mediaSummary(jobId: Long, accountId: Long, deviceId: String): MediaSummary =
        mediaSummary(helper.readableDatabase, jobId, accountId, deviceId)

    fun trackSummary(jobId: Long, accountId: Long, deviceId: String): TrackSummary =
        trackSummary(helper.readableDatabase, jobId, accountId, deviceId)

    /**
     * True only when the first matching coverage row has backup_complete equal to 1 and a 64-hex
     * coverage_sha256; that hash is checked for shape, not recomputed.
     */
    private fun coverageRowReady(
        db: SQLiteDatabase,
        recordKey: String,
        accountId: Long,
        deviceId: String,
    ): Boolean {
        db.rawQuery(
            """SELECT backup_complete,coverage_sha256
               FROM yoren_device_entity_coverage_b27
               WHERE record_key=? AND module_key='driver' AND party='driver'
                 AND account_user_id=? AND device_id=? LIMIT 1""",
            arrayOf(recordKey, accountId.toString(), deviceId),
        ).use { cursor ->
            return cursor.moveToFirst() && cursor.getInt(0) == 1 &&
                Regex("[0-9a-fA-F]{64}").matches(cursor.getString(1).orEmpty())
        }
    }

    /**
     * Ensures the b28 schema exists, then requires verified coverage, backup-ready eligibility and
     * equal local and server counts; local 120 against server 119 gives false, and any exception
     * gives false.
     */
    private fun datasetReady(db: SQLiteDatabase, key: String, accountId: Long, deviceId: String): Boolean {
        return runCatching {
            YorenCloudDataAgentR617Build28.ensureSchema(db)
            db.rawQuery(
                """SELECT coverage_state,backup_eligibility,local_count,server_count
                   FROM yoren_device_dataset_index_b28
                   WHERE dataset_key=? AND account_user_id=? AND device_id=? LIMIT 1""",
                arrayOf(key, accountId.toString(), deviceId),
            ).use { cursor ->
                cursor.moveToFirst() &&
                    cursor.getString(0) == "GLOBAL_DATASET_VERIFIED" &&
                    cursor.getString(1) == "DATASET_BACKUP_READY" &&
                    cursor.getInt(2) == cursor.getInt(3)
            }
        }.getOrDefault(false)
    }

    /**
     * A file counts only if it exists, has exactly size_bytes bytes and hashes to local_sha256;
     * the length test runs first, so files of the wrong size are never read.
     */
    private fun mediaSummary(
        db: SQLiteDatabase,
        jobId: Long,
        accountId: Long,
        deviceId: String,
    ): MediaSummary = runCatching {
        var count = 0
        var bytes = 0L
        // The pattern driver_job:<jobId>:% scopes keys to one job: for jobId 7 it matches
        // driver_job:7:a but not driver_job:70:a, because the colon follows the id.
        db.rawQuery(
            """SELECT local_path,size_bytes,local_sha256
               FROM yoren_device_media_index_b28
               WHERE media_key LIKE ? AND kind='driver_job' AND state='MEDIA_BACKUP_READY'
                 AND account_user_id=? AND device_id=?""",
            arrayOf("driver_job:$jobId:%", accountId.toString(), deviceId),
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val file = File(cursor.getString(0).orEmpty())
                val expectedBytes = cursor.getLong(1)
                val checksum = cursor.getString(2).orEmpty()
                if (file.isFile && file.length() == expectedBytes &&
                    Regex("[0-9a-fA-F]{64}").matches(checksum) &&
                    sha256File(file).equals(checksum, ignoreCase = true)
                ) {
                    count += 1
                    bytes += expectedBytes
                }
            }
        }
        // An exception anywhere, such as an unreadable file, discards partial totals and returns
        // zero.
        MediaSummary(count, bytes)
    }.getOrDefault(MediaSummary(0, 0L))

    private fun trackSummary(
        db: SQLiteDatabase,
        jobId: Long,
        accountId: Long,
        deviceId: String,
    ): TrackSummary = runCatching {
        // Takes the snapshot id from the first verified tracks dataset row; unlike datasetReady it
        // does not require equal counts or backup eligibility.
        val snapshotId = db.rawQuery(
            """SELECT snapshot_id FROM yoren_device_dataset_index_b28
               WHERE dataset_key='driver:account:tracks'
                 AND coverage_state='GLOBAL_DATASET_VERIFIED'
                 AND account_user_id=? AND device_id=? LIMIT 1""",
            arrayOf(accountId.toString(), deviceId),
        ).use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else "" }
        // Without a verified snapshot no pages are read.
        if (snapshotId.isNullOrBlank()) return@runCatching TrackSummary(0, "", "")
        var count = 0
        var first = ""
        var last = ""
        db.rawQuery(
            """SELECT payload_json,page_sha256,record_count
               FROM yoren_device_dataset_pages_b28
               WHERE dataset_key='driver:account:tracks' AND snapshot_id=?
                 AND account_user_id=? AND device_id=? ORDER BY page_cursor ASC""",
            arrayOf(snapshotId, accountId.toString(), deviceId),
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val payload = cursor.getString(0).orEmpty()
                // A page is skipped whole if its text does not hash to page_sha256, fails to
                // parse, or has an array length that differs from record_count.
                if (!sha256(payload).equals(cursor.getString(1).orEmpty(), ignoreCase = true)) continue
                val array = runCatching { JSONArray(payload) }.getOrNull() ?: continue
                if (array.length() != cursor.getInt(2)) continue
                for (i in 0 until array.length()) {
                    val row = array.optJSONObject(i) ?: continue
                    if (row.optLong("job_id", 0L) == jobId) {
                        count += 1
                        val ts = row.optString("created_at", "")
                        // Timestamps compare as strings, which matches time order only for a
                        // fixed-width format such as ISO-8601.
                        if (ts.isNotBlank() && (first.isBlank() || ts < first)) first = ts
                        if (ts.isNotBlank() && (last.isBlank() || ts > last)) last = ts
                    }
                }
            }
        }
        TrackSummary(count, first, last)
    }.getOrDefault(TrackSummary(0, "", ""))

    /**
     * Waypoints sort by seq, and a missing seq sorts last as Int.MAX_VALUE: seqs 2, none, 1 give
     * the seq-1 row as first and the row without seq as last.
     */
    private fun waypointAddress(rows: JSONArray, first: Boolean): String {
        if (rows.length() == 0) return ""
        val items = (0 until rows.length()).mapNotNull { rows.optJSONObject(it) }
            .sortedBy { it.optInt("seq", Int.MAX_VALUE) }
        return (if (first) items.firstOrNull() else items.lastOrNull())?.optString("address", "").orEmpty()
    }

    /**
     * Picks the ledger row with the greatest id; a missing id counts as 0, and on a tie the
     * earlier row wins.
     */
    private fun latestLedgerSummary(related: JSONObject, key: String): String {
        val rows = related.optJSONArray("driver_trip_light_ledgers") ?: return ""
        var best: JSONObject? = null
        for (i in 0 until rows.length()) {
            val row = rows.optJSONObject(i) ?: continue
            if (best == null || row.optLong("id", 0L) > best.optLong("id", 0L)) {
                best = row
            }
        }
        return best?.optString(key, "").orEmpty()
    }

    companion object {
        /**
         * Streams the file in 64 KiB chunks so large media is hashed without loading it whole, and
         * returns lowercase hex.
         */
        fun sha256File(file: File): String {
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().buffered().use { input ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val n = input.read(buffer)
                    // read returns -1 at end of stream, and the loop also stops on 0.
                    if (n <= 0) break
                    digest.update(buffer, 0, n)
                }
            }
            return digest.digest().joinToString("") { "%02x".format(it) }
        }

        /**
         * Hashes the UTF-8 bytes, so a stored checksum matches only if it was computed over the
         * identical JSON text.
         */
        fun sha256(value: String): String =
            MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }
    }
}
