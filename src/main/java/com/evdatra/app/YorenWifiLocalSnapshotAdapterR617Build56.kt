/*
 * Packages one local user's records as a self-hashed JSON snapshot for Wi-Fi LAN exchange, checks
 * snapshots received from peers, merges them and writes the result back through
 * UserLocalDataCoreR617Fix18. Every public entry point except statusJson first resolves a positive
 * local user id from shared preferences and otherwise fails with an IllegalStateException code.
 * Local rows are converted by fromLocal and peer rows by parseSnapshot into WireRecord values,
 * which pass validateRecord and are folded by mergeRecord into a map keyed by transport domain
 * plus canonical key. buildSnapshot serializes the sorted records, and applySnapshot stages the
 * merged set per domain, commits it, then reads it back to confirm counts and keys.
 */
package com.evdatra.app

import android.content.Context
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import kotlin.collections.ArrayList
import kotlin.collections.LinkedHashMap
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * R617 Build56, local-only Wi-Fi LAN sync snapshot adapter.
 *
 * Exports, validates, merges and applies hashed snapshots of the local user's data held in
 * UserLocalDataCoreR617Fix18.  Account identity is passed as a numeric local scope, and payloads
 * carrying sensitive keys are rejected.
 */
class YorenWifiLocalSnapshotAdapterR617Build56(private val context: Context) {
    /**
     * The normalized form of one record in a snapshot; transportDomain plus canonicalKey identify
     * it, payloadHash is the lowercase SHA-256 of payloadJson, and a deletedEpoch of 0 marks a
     * live record.
     */
    private data class WireRecord(
        val transportDomain: String,
        val domain: String,
        val canonicalKey: String,
        val entityId: String,
        val storeId: Long,
        val payloadHash: String,
        val payloadJson: String,
        val deletedEpoch: Long,
        val updatedEpoch: Long
    )

    /**
     * Result of buildSnapshot: bytes is the serialized root, sha256 is the hash of exactly those
     * bytes, and domainCounts holds per-transport-domain totals in sorted domain order.
     */
    data class Snapshot(
        val bytes: ByteArray,
        val sha256: String,
        val recordCount: Int,
        val domainCounts: Map<String, Int>
    )

    /**
     * Outcome of applySnapshot; recordCount is the merged total and readbackCount the number read
     * back after commit, which applySnapshot has already required to be equal.
     */
    data class ApplyResult(
        val recordCount: Int,
        val bundleFingerprint: String,
        val manifestHash: String,
        val readbackCount: Int
    )

    /**
     * Reports readiness without throwing; ok and local_user_id_present are true only when a
     * positive local user id is stored, and the other flags are fixed values.
     */
    fun statusJson(): JSONObject {
        val localUserId = localUserIdOrZero()
        return JSONObject()
            .put("ok", localUserId > 0L)
            .put("local_user_id", localUserId)
            .put("release", RELEASE)
            .put("contract", CONTRACT)
            .put("schema_version", SCHEMA_VERSION)
            .put("bound", true)
            .put("local_user_id_present", localUserId > 0L)
            .put("local_only", true)
            .put("server_persistence", false)
            .put("server_payload_upload", false)
            .put("new_sql_schema", false)
            .put("business_data_written", false)
    }

    /**
     * Builds a snapshot of current local data; the store head must be ready and its recordCount at
     * most MAX_RECORDS before any rows are read.
     */
    fun exportSnapshot(): Snapshot {
        val localUserId = requireLocalUserId()
        val head = UserLocalDataCoreR617Fix18.head(context, localUserId)
        if (!head.ready) throw IllegalStateException("SYNC_LOCAL_DATA_NOT_READY")
        if (head.recordCount > MAX_RECORDS.toLong()) throw IllegalStateException("SYNC_LOCAL_RECORD_LIMIT_EXCEEDED")
        val records = localRecords(localUserId, head.recordCount)
        if (records.size > MAX_RECORDS) throw IllegalStateException("SYNC_LOCAL_RECORD_LIMIT_EXCEEDED")
        // localRecords also folds in durable history and overlay rows, so the list may exceed
        // head.recordCount, but falling below it means rows were lost.
        if (records.size < head.recordCount) throw IllegalStateException("SYNC_LOCAL_RECORD_READ_INCOMPLETE")
        return buildSnapshot(
            localUserId = localUserId,
            sourceDeviceId = CanonicalDeviceIdentity.getOrCreate(context),
            sourceBundleFingerprint = head.bundleFingerprint,
            records = records
        )
    }

    /**
     * Combines a base snapshot with peer snapshots without touching local storage; base records
     * are merged first, then each incoming snapshot in list order, and a merged total above
     * MAX_RECORDS is rejected by buildSnapshot.
     */
    fun mergeSnapshots(baseBytes: ByteArray, incomingBytes: List<ByteArray>): Snapshot {
        val localUserId = requireLocalUserId()
        val base = parseSnapshot(baseBytes, localUserId)
        val merged = LinkedHashMap<String, WireRecord>()
        base.records.forEach { mergeRecord(merged, it) }
        incomingBytes.forEach { bytes ->
            val parsed = parseSnapshot(bytes, localUserId)
            parsed.records.forEach { mergeRecord(merged, it) }
        }
        // The local head is used only for its readiness and bundle fingerprint, which becomes the
        // merged snapshot's source fingerprint; local rows are not merged here.
        val localHead = UserLocalDataCoreR617Fix18.head(context, localUserId)
        if (!localHead.ready) throw IllegalStateException("SYNC_LOCAL_DATA_NOT_READY")
        return buildSnapshot(
            localUserId = localUserId,
            sourceDeviceId = CanonicalDeviceIdentity.getOrCreate(context),
            sourceBundleFingerprint = localHead.bundleFingerprint,
            records = merged.values.toList()
        )
    }

    /**
     * Merges an incoming snapshot with all local rows, stages and commits the merged set through
     * the store, then verifies the committed state.
     */
    fun applySnapshot(bytes: ByteArray): ApplyResult {
        val localUserId = requireLocalUserId()
        // Parsing first means a malformed or foreign-account snapshot fails before local storage
        // is read or staged.
        val incoming = parseSnapshot(bytes, localUserId)
        val localHead = UserLocalDataCoreR617Fix18.head(context, localUserId)
        if (!localHead.ready) throw IllegalStateException("SYNC_LOCAL_DATA_NOT_READY")
        val merged = LinkedHashMap<String, WireRecord>()
        // Local rows enter the map before incoming ones, so an incoming record replaces a local
        // one only when its updatedEpoch is newer; a local row at 100 and an incoming row at 120
        // with a different hash leaves the incoming row, while both at 100 with different hashes
        // aborts before anything is staged.
        localRecords(localUserId, localHead.recordCount).forEach { mergeRecord(merged, it) }
        incoming.records.forEach { mergeRecord(merged, it) }
        if (merged.size > MAX_RECORDS) throw IllegalStateException("SYNC_MERGED_RECORD_LIMIT_EXCEEDED")
        val mergedRecords = merged.values.toList()
        // Building the snapshot revalidates and sorts the merged set; its bytes include
        // created_epoch, so manifestHash changes between calls even for identical records.
        val mergedSnapshot = buildSnapshot(
            localUserId = localUserId,
            sourceDeviceId = CanonicalDeviceIdentity.getOrCreate(context),
            sourceBundleFingerprint = localHead.bundleFingerprint,
            records = mergedRecords
        )
        // manifestHash equals mergedSnapshot.sha256, since both hash the same bytes.
        val manifestHash = sha256(mergedSnapshot.bytes)
        // The fingerprint binds the user id, snapshot hash and record count, and commit must
        // return it unchanged.
        val bundleFingerprint = sha256("wifi-bundle|$localUserId|${mergedSnapshot.sha256}|${mergedRecords.size}".toByteArray(Charsets.UTF_8))
        // Each apply stages under a fresh id of "fix56-" followed by 32 lowercase hex digits.
        val bundleId = "fix56-" + UUID.randomUUID().toString().replace("-", "").lowercase(Locale.ROOT)
        UserLocalDataCoreR617Fix18.beginOrResumeStaging(context, localUserId, bundleId)
        // Rows are sorted and grouped per transport domain so each domain is staged as one JSON
        // array, and expected records how many rows each domain should hold at commit.
        val byDomain = mergedRecords.sortedWith(compareBy<WireRecord> { it.transportDomain }.thenBy { it.canonicalKey })
            .groupBy { it.transportDomain }
        val expected = LinkedHashMap<String, Int>()
        byDomain.forEach { (domain, rows) ->
            expected[domain] = rows.size
            UserLocalDataCoreR617Fix18.stageRecords(context, localUserId, bundleId, domain, JSONArray().apply { rows.forEach { put(toJson(it)) } })
        }
        val committed = UserLocalDataCoreR617Fix18.commit(context, localUserId, bundleId, bundleFingerprint, manifestHash, expected)
        // The commit is accepted only if the store reports ready and returns the same fingerprint,
        // compared case-insensitively.
        if (!committed.ready || !committed.bundleFingerprint.equals(bundleFingerprint, ignoreCase = true)) {
            throw IllegalStateException("SYNC_ATOMIC_COMMIT_FAILED")
        }
        if (committed.recordCount != mergedRecords.size) throw IllegalStateException("SYNC_COMMIT_COUNT_MISMATCH")
        // Readback must show the same row count and the same set of transport-domain and
        // canonical-key pairs as the merged set.
        val readback = UserLocalDataCoreR617Fix18.activeRecords(context, localUserId, limit = MAX_RECORDS)
        if (readback.size != mergedRecords.size) throw IllegalStateException("SYNC_READBACK_COUNT_MISMATCH")
        val readbackKeys = readback.map { recordKey(it.transportDomain, it.canonicalKey) }.toSet()
        val expectedKeys = mergedRecords.map { recordKey(it.transportDomain, it.canonicalKey) }.toSet()
        if (readbackKeys != expectedKeys) throw IllegalStateException("SYNC_READBACK_SCOPE_MISMATCH")
        return ApplyResult(mergedRecords.size, bundleFingerprint, manifestHash, readback.size)
    }

    /**
     * Runs the full parseSnapshot checks and reports metadata; any failure is thrown, so ok is
     * true whenever the method returns, and snapshot_sha256 hashes the whole input, matching
     * Snapshot.sha256 for bytes made by buildSnapshot.
     */
    fun validateSnapshot(bytes: ByteArray): JSONObject {
        val parsed = parseSnapshot(bytes, requireLocalUserId())
        return JSONObject()
            .put("ok", true)
            .put("record_count", parsed.records.size)
            .put("source_device_id", parsed.sourceDeviceId)
            .put("source_bundle_fingerprint", parsed.sourceBundleFingerprint)
            .put("snapshot_sha256", sha256(bytes))
    }

    /**
     * Gathers local rows in order active records, order history, trip history, overlay rows,
     * merged by key so a later source replaces an earlier one only with a newer updatedEpoch.
     */
    private fun localRecords(localUserId: Long, activeCount: Long): List<WireRecord> {
        val merged = LinkedHashMap<String, WireRecord>()
        val activeRows = UserLocalDataCoreR617Fix18.activeRecords(context, localUserId, limit = MAX_RECORDS)
        // The active read must return exactly the count the head reported; a mismatch stops the
        // sync instead of exporting a partial set.
        if (activeRows.size.toLong() != activeCount) throw IllegalStateException("SYNC_LOCAL_RECORD_READ_INCOMPLETE")
        activeRows.forEach { mergeRecord(merged, it.fromLocal()) }
        val durableStats = UserLocalDataCoreR617Fix18.durableHistoryStats(context, localUserId)
        // History totals are checked up front because each history read is itself requested with a
        // limit of MAX_RECORDS.
        if (durableStats.orders > MAX_RECORDS.toLong() || durableStats.trips > MAX_RECORDS.toLong()) {
            throw IllegalStateException("SYNC_HISTORY_LIMIT_EXCEEDED")
        }
        UserLocalDataCoreR617Fix18.durableHistoryRecords(context, localUserId, "order", MAX_RECORDS)
            .forEach { mergeRecord(merged, it.fromLocal()) }
        UserLocalDataCoreR617Fix18.durableHistoryRecords(context, localUserId, "trip", MAX_RECORDS)
            .forEach { mergeRecord(merged, it.fromLocal()) }
        // Overlay rows are requested with a limit of MAX_RECORDS / 2, which is 5,000; a result
        // that reaches 5,000 is rejected rather than treated as complete.
        val unread = UserLocalDataCoreR617Fix18.overlayRecords(context, localUserId, limit = MAX_RECORDS / 2)
        if (unread.size >= MAX_RECORDS / 2) throw IllegalStateException("SYNC_OVERLAY_LIMIT_EXCEEDED")
        unread.forEach { mergeRecord(merged, it.fromLocal()) }
        // Duplicates collapse in the map, so this bounds the distinct keys across all four
        // sources.
        if (merged.size > MAX_RECORDS) throw IllegalStateException("SYNC_LOCAL_RECORD_LIMIT_EXCEEDED")
        return merged.values.toList()
    }

    /**
     * Converts a store row to wire form; a deleted row with serverUpdatedEpoch 0 gets deletedEpoch
     * 1 and updatedEpoch 0, so deletion is always a positive epoch, and the hash is lowercased to
     * pass validateRecord's lowercase-hex check.
     */
    private fun UserLocalDataCoreR617Fix18.LocalRecord.fromLocal(): WireRecord {
        val record = WireRecord(
            transportDomain = transportDomain,
            domain = domain,
            canonicalKey = canonicalKey,
            entityId = entityId,
            storeId = storeId,
            payloadHash = payloadHash.lowercase(Locale.ROOT),
            payloadJson = payloadJson,
            deletedEpoch = if (deleted) serverUpdatedEpoch.coerceAtLeast(1L) else 0L,
            updatedEpoch = serverUpdatedEpoch.coerceAtLeast(0L)
        )
        validateRecord(record)
        return record
    }

    private fun parseSnapshot(bytes: ByteArray, expectedLocalUserId: Long): ParsedSnapshot {
        // The size is bounded before decoding, so at most 50 MiB is turned into a string.
        if (bytes.isEmpty() || bytes.size > MAX_SNAPSHOT_BYTES) throw IllegalStateException("SYNC_SNAPSHOT_SIZE_INVALID")
        val root = try {
            JSONObject(String(bytes, Charsets.UTF_8))
        } catch (error: Throwable) {
            throw IllegalStateException("SYNC_SNAPSHOT_JSON_INVALID")
        }
        // A missing account_user_id reads as 0, which never equals the positive id
        // requireLocalUserId supplies.
        if (root.optString("contract") != CONTRACT) throw IllegalStateException("SYNC_SNAPSHOT_CONTRACT_INVALID")
        if (root.optInt("schema_version", -1) != SCHEMA_VERSION) throw IllegalStateException("SYNC_SNAPSHOT_SCHEMA_INVALID")
        if (root.optLong("account_user_id", 0L) != expectedLocalUserId) throw IllegalStateException("SYNC_ACCOUNT_MISMATCH")
        val records = root.optJSONArray("records") ?: throw IllegalStateException("SYNC_SNAPSHOT_RECORDS_MISSING")
        if (records.length() > MAX_RECORDS) throw IllegalStateException("SYNC_SNAPSHOT_RECORD_LIMIT_EXCEEDED")
        // record_count defaults to -1 when absent, so a snapshot without it always fails here.
        if (root.optInt("record_count", -1) != records.length()) throw IllegalStateException("SYNC_SNAPSHOT_COUNT_MISMATCH")
        val expectedRecordsHash = root.optString("records_sha256").lowercase(Locale.ROOT)
        if (!expectedRecordsHash.matches(Regex("[0-9a-f]{64}"))) throw IllegalStateException("SYNC_RECORDS_HASH_INVALID")
        // The hash is recomputed over the records array as re-serialized after parsing, so it
        // passes only when that text is identical to what the sender hashed in buildSnapshot.
        if (!sha256(records.toString().toByteArray(Charsets.UTF_8)).equals(expectedRecordsHash, ignoreCase = true)) {
            throw IllegalStateException("SYNC_RECORDS_HASH_MISMATCH")
        }
        val parsedRecords = ArrayList<WireRecord>(records.length())
        for (i in 0 until records.length()) {
            val item = records.optJSONObject(i) ?: throw IllegalStateException("SYNC_RECORD_INVALID")
            // Text fields are trimmed except payload_json, whose exact bytes must match
            // payload_sha256; missing numeric fields read as 0, which for deleted_epoch means not
            // deleted.
            val record = WireRecord(
                transportDomain = item.optString("transport_domain").trim(),
                domain = item.optString("domain").trim(),
                canonicalKey = item.optString("canonical_key").trim(),
                entityId = item.optString("entity_id").trim(),
                storeId = item.optLong("store_id", 0L),
                payloadHash = item.optString("payload_sha256").lowercase(Locale.ROOT),
                payloadJson = item.optString("payload_json"),
                deletedEpoch = item.optLong("deleted_epoch", 0L),
                updatedEpoch = item.optLong("updated_epoch", 0L)
            )
            validateRecord(record)
            parsedRecords.add(record)
        }
        // Source metadata is only trimmed, truncated and lowercased, not validated; domain_counts
        // and created_epoch are not read.
        return ParsedSnapshot(
            accountUserId = expectedLocalUserId,
            sourceDeviceId = root.optString("source_device_id").trim().take(160),
            sourceBundleFingerprint = root.optString("source_bundle_fingerprint").lowercase(Locale.ROOT),
            records = parsedRecords
        )
    }

    /**
     * Serializes records into the snapshot format; sorting by transport domain then canonical key
     * makes records_sha256 independent of input order, and each record is revalidated on the way
     * out.
     */
    private fun buildSnapshot(
        localUserId: Long,
        sourceDeviceId: String,
        sourceBundleFingerprint: String,
        records: List<WireRecord>
    ): Snapshot {
        if (records.size > MAX_RECORDS) throw IllegalStateException("SYNC_RECORD_LIMIT_EXCEEDED")
        val recordsArray = JSONArray()
        val counts = LinkedHashMap<String, Int>()
        records.sortedWith(compareBy<WireRecord> { it.transportDomain }.thenBy { it.canonicalKey }).forEach { record ->
            validateRecord(record)
            recordsArray.put(toJson(record))
            // counts fills in sorted order, so domain_counts lists domains in String sort order.
            counts[record.transportDomain] = (counts[record.transportDomain] ?: 0) + 1
        }
        val recordsBytes = recordsArray.toString().toByteArray(Charsets.UTF_8)
        // The records hash covers only the array text; surrounding fields, including
        // created_epoch, are outside it.
        val recordsHash = sha256(recordsBytes)
        val root = JSONObject()
            .put("contract", CONTRACT)
            .put("schema_version", SCHEMA_VERSION)
            .put("account_user_id", localUserId)
            .put("source_device_id", sourceDeviceId.take(160))
            .put("source_bundle_fingerprint", sourceBundleFingerprint.take(64))
            .put("created_epoch", System.currentTimeMillis() / 1000L)
            .put("record_count", records.size)
            .put("domain_counts", JSONObject().also { obj -> counts.forEach { (k, v) -> obj.put(k, v) } })
            .put("records_sha256", recordsHash)
            .put("records", recordsArray)
        val bytes = root.toString().toByteArray(Charsets.UTF_8)
        // The size is checked after full serialization because payloads may each reach 512 KiB, so
        // 10,000 records could exceed the 50 MiB cap.
        if (bytes.size > MAX_SNAPSHOT_BYTES) throw IllegalStateException("SYNC_SNAPSHOT_SIZE_LIMIT_EXCEEDED")
        return Snapshot(bytes, sha256(bytes), records.size, counts)
    }

    /**
     * Field names here must match those parseSnapshot reads; payload_sha256 is the wire name for
     * payloadHash.
     */
    private fun toJson(record: WireRecord): JSONObject = JSONObject()
        .put("transport_domain", record.transportDomain)
        .put("domain", record.domain)
        .put("canonical_key", record.canonicalKey)
        .put("entity_id", record.entityId)
        .put("store_id", record.storeId)
        .put("payload_sha256", record.payloadHash)
        .put("payload_json", record.payloadJson)
        .put("deleted_epoch", record.deletedEpoch)
        .put("updated_epoch", record.updatedEpoch)

    /**
     * Records sharing a key must agree on domain, and on storeId unless either side is 0. Then an
     * equal payload hash keeps the copy with the newer epoch, a different hash takes the strictly
     * newer record, an older one is ignored, and a different hash at the same epoch throws.
     */
    private fun mergeRecord(target: MutableMap<String, WireRecord>, candidate: WireRecord) {
        validateRecord(candidate)
        val key = recordKey(candidate.transportDomain, candidate.canonicalKey)
        val existing = target[key]
        if (existing == null) {
            target[key] = candidate
            return
        }
        if (existing.domain != candidate.domain) throw IllegalStateException("SYNC_RECORD_DOMAIN_CONFLICT")
        if (existing.storeId != candidate.storeId && existing.storeId != 0L && candidate.storeId != 0L) {
            throw IllegalStateException("SYNC_RECORD_STORE_CONFLICT")
        }
        when {
            // With equal hashes and equal epochs the existing entry stays, so merging the same
            // records again changes nothing.
            existing.payloadHash == candidate.payloadHash -> if (candidate.updatedEpoch > existing.updatedEpoch) target[key] = candidate
            candidate.updatedEpoch > existing.updatedEpoch -> target[key] = candidate
            candidate.updatedEpoch < existing.updatedEpoch -> Unit
            else -> throw IllegalStateException("SYNC_RECORD_REVISION_CONFLICT")
        }
    }

    /**
     * Checks run field formats first, then payload size, hash, JSON parsing and finally the
     * sensitive-key scan.
     */
    private fun validateRecord(record: WireRecord) {
        if (!record.transportDomain.matches(Regex("[A-Za-z0-9:._-]{2,160}"))) throw IllegalStateException("SYNC_TRANSPORT_DOMAIN_INVALID")
        if (!record.domain.matches(Regex("[A-Za-z0-9:._-]{1,120}"))) throw IllegalStateException("SYNC_RECORD_DOMAIN_INVALID")
        // Control characters below 0x20, including NUL, are banned so KEY_SEPARATOR cannot appear
        // inside a key.
        if (record.canonicalKey.isBlank() || record.canonicalKey.length > 320 || record.canonicalKey.any { it.code < 0x20 }) {
            throw IllegalStateException("SYNC_RECORD_KEY_INVALID")
        }
        if (record.entityId.length > MAX_ENTITY_CHARS || record.entityId.any { it.code < 0x20 }) throw IllegalStateException("SYNC_ENTITY_INVALID")
        if (record.storeId < 0L) throw IllegalStateException("SYNC_STORE_ID_INVALID")
        if (!record.payloadHash.matches(Regex("[0-9a-f]{64}"))) throw IllegalStateException("SYNC_PAYLOAD_HASH_INVALID")
        val payloadBytes = record.payloadJson.toByteArray(Charsets.UTF_8)
        // Size is measured in UTF-8 bytes, so at most 524,288 bytes per payload.
        if (payloadBytes.isEmpty() || payloadBytes.size > MAX_RECORD_PAYLOAD_BYTES || record.payloadJson.contains('\u0000')) {
            throw IllegalStateException("SYNC_PAYLOAD_INVALID")
        }
        if (!sha256(payloadBytes).equals(record.payloadHash, ignoreCase = true)) throw IllegalStateException("SYNC_PAYLOAD_HASH_MISMATCH")
        if (record.deletedEpoch < 0L || record.updatedEpoch < 0L) throw IllegalStateException("SYNC_RECORD_TIME_INVALID")
        // Any JSON value is accepted, including a bare string or number, which the key scan treats
        // as having no keys.
        val json = try {
            JSONTokener(record.payloadJson).nextValue()
        } catch (error: Throwable) {
            throw IllegalStateException("SYNC_PAYLOAD_JSON_INVALID")
        }
        if (containsSensitiveKey(json)) throw IllegalStateException("SYNC_SENSITIVE_RECORD_REJECTED")
    }

    /**
     * Walks the parsed payload recursively; keys are lowercased with hyphens turned into
     * underscores and rejected on substring match, so "User-Password" becomes "user_password" and
     * is caught, as is a forbidden key nested inside an array of objects.
     */
    private fun containsSensitiveKey(value: Any?): Boolean {
        val forbidden = setOf(
            "password", "passwd", "access_token", "refresh_token", "private_key",
            "api_key", "biometric", "bank_account", "credit_card"
        )
        return when (value) {
            is JSONObject -> value.keys().asSequence().any { key ->
                val normalized = key.lowercase(Locale.ROOT).replace("-", "_")
                normalized in forbidden || forbidden.any { normalized.contains(it) } || containsSensitiveKey(value.opt(key))
            }
            is JSONArray -> (0 until value.length()).any { containsSensitiveKey(value.opt(it)) }
            else -> false
        }
    }

    /**
     * The NUL separator keeps "a" + "bc" distinct from "ab" + "c", because neither part can
     * contain NUL.
     */
    private fun recordKey(domain: String, canonicalKey: String): String = domain + KEY_SEPARATOR + canonicalKey
    private fun localUserIdOrZero(): Long = context.getSharedPreferences("lk24h_prefs", 0).getLong("retention_user_id", 0L)
    /**
     * A stored id of 0 or less blocks every sync operation with SYNC_LOCAL_USER_REQUIRED.
     */
    private fun requireLocalUserId(): Long = localUserIdOrZero().takeIf { it > 0L } ?: throw IllegalStateException("SYNC_LOCAL_USER_REQUIRED")
    /**
     * Produces 64 lowercase hex digits, the form every hash check in this class expects.
     */
    private fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * Validated content of an incoming snapshot; accountUserId is copied from the expected id
     * after the account check has passed.
     */
    private data class ParsedSnapshot(
        val accountUserId: Long,
        val sourceDeviceId: String,
        val sourceBundleFingerprint: String,
        val records: List<WireRecord>
    )

    companion object {
        const val RELEASE = "YOREN_R617_WIFI_LOCAL_SNAPSHOT_ADAPTER_BUILD56"
        const val CONTRACT = "yoren.device.wifi_lan_sync.local_snapshot.v1"
        const val SCHEMA_VERSION = 1
        /**
         * 50 MiB, compared against byte lengths both when parsing and after building.
         */
        const val MAX_SNAPSHOT_BYTES = 50L * 1024L * 1024L
        /**
         * Caps records per snapshot, per store read and per merged set.
         */
        const val MAX_RECORDS = 10_000
        const val MAX_RECORD_PAYLOAD_BYTES = 512 * 1024
        private const val MAX_ENTITY_CHARS = 192
        private const val KEY_SEPARATOR = "\u0000"
    }
}
