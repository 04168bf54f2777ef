/*
 * Keeps a durable, encrypted queue of offline orders that are waiting to be uploaded, with one
 * entry per order keyed by its lowercased UUID, all held in a single JSON index. Orders are added
 * once their base journal record, tender envelope and receipt exist (register, or reconcile over
 * the journal). A sync caller then picks the lowest-sequence due order (oldestEligible), marks it
 * SYNCING, and reports the outcome through markResult. ACKED status comes only from the journal's
 * trusted acknowledgement flag. Every public method except autoSyncAuthorized is synchronized on
 * the object and reads the whole index, changes it and writes it back.
 */
package com.evdatra.app

import android.content.Context
import android.os.SystemClock
import java.util.Locale
import kotlin.math.max
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

object PosOfflineDurableUploadQueueR617A19 {
    const val RELEASE = "YOREN_POS_OFFLINE_LOCAL_RETENTION_DURABLE_UPLOAD_QUEUE_R617_A19"
    const val SCHEMA_VERSION = 19

    const val STATUS_PENDING = "PENDING"
    const val STATUS_SYNCING = "SYNCING"
    const val STATUS_ACKED = "ACKED"
    const val STATUS_EXPIRED_NOT_IMPORTED = "EXPIRED_NOT_IMPORTED"

    /**
     * Key under which the whole queue index is stored in the secure database.
     */
    private const val SECURE_KEY = "a19.queue.index"
    /**
     * Soft cap on the index and the journal read limit in reconcile; trim only evicts ACKED
     * entries, so the index can stay above it.
     */
    private const val MAX_ENTRIES = 500
    private const val MIN_RETRY_MS = 5L * 60L * 1000L
    private const val MAX_RETRY_MS = 6L * 60L * 60L * 1000L
    /**
     * A SYNCING entry older than this on the elapsed-time clock is returned to PENDING by
     * reconcile.
     */
    private const val SYNCING_STALE_MS = 10L * 60L * 1000L

    /**
     * Identifies the next order to upload; oldestEligible only returns one with a positive store
     * id and device sequence and a non-blank UUID.
     */
    data class Scope(
        val storeId: Long,
        val salePointId: Long,
        val offlineOrderUuid: String,
        val deviceSequence: Long,
    )

    @Synchronized
    fun register(context: Context, offlineOrderUuid: String): JSONObject {
        val app = context.applicationContext
        val record = PosOfflineOperationalTenderR617A17.findBaseRecord(app, offlineOrderUuid)
            ?: return result(false, "A19_BASE_ORDER_NOT_FOUND")
        val envelope = PosOfflineOperationalTenderR617A17.read(app, offlineOrderUuid)
            ?: return result(false, "A19_TENDER_REQUIRED")
        if (PosOfflineReceiptParityR617A18.read(app, offlineOrderUuid) == null) {
            return result(false, "A19_A18_RECEIPT_REQUIRED")
        }
        val payload = record.optJSONObject("payload") ?: return result(false, "A19_BASE_PAYLOAD_MISSING")
        val tender = envelope.optJSONObject("payload") ?: return result(false, "A19_TENDER_PAYLOAD_MISSING")
        val index = readIndex(app)
        val entries = index.optJSONObject("entries") ?: JSONObject().also { index.put("entries", it) }
        val normalizedUuid = offlineOrderUuid.lowercase(Locale.ROOT)
        val existing = entries.optJSONObject(normalizedUuid)
        val acked = record.optBoolean("server_ack_trusted", false)
        val status = when {
            acked -> STATUS_ACKED
            // A valid stored status is kept, so re-registering does not reset a SYNCING or
            // EXPIRED_NOT_IMPORTED entry; an empty or unknown status becomes PENDING.
            existing != null -> existing.optString("status").takeIf { it in allowedStates() } ?: STATUS_PENDING
            else -> STATUS_PENDING
        }

        val createdEpoch = payload.optLong("created_estimated_server_epoch", 0L)
        val offlineDeadline = payload.optLong("offline_deadline_epoch", 0L)
        /**
         * A missing key or a JSON null both give 0, which is then stored as JSON null.
         */
        val syncDeadline = if (tender.isNull("sync_deadline_epoch")) 0L else tender.optLong("sync_deadline_epoch", 0L)
        /**
         * The local evidence deadline is the tender's sync deadline.
         */
        val evidenceDeadline = syncDeadline

        /**
         * Attempt counters, timestamps and registered_wall_ms are copied from the existing entry,
         * so repeated registration does not restart backoff or change the first registration time.
         */
        val entry = JSONObject()
            .put("offline_order_uuid", normalizedUuid)
            .put("device_sequence", record.optLong("device_sequence"))
            .put("store_id", payload.optLong("store_id"))
            .put("sale_point_id", payload.optLong("sale_point_id"))
            .put("created_estimated_server_epoch", createdEpoch)
            .put("offline_lease_deadline_epoch", offlineDeadline)
            .put("sync_deadline_epoch", if (syncDeadline > 0L) syncDeadline else JSONObject.NULL)
            .put("local_evidence_deadline_epoch", if (evidenceDeadline > 0L) evidenceDeadline else JSONObject.NULL)
            .put("local_evidence_policy", "AT_LEAST_UNTIL_ACK_OR_MANUAL_REVIEW")
            .put("retention_authority", tender.optString("retention_authority", "ADMIN_STORE_DRIVER_SINGLE_AUTHORITY"))
            .put("retention_policy_hash_at_create", tender.optString("retention_policy_hash"))
            .put("retention_effective_code_at_create", tender.optString("retention_effective_code"))
            .put("retention_effective_days_at_create", if (tender.has("retention_effective_days")) tender.opt("retention_effective_days") else JSONObject.NULL)
            .put("server_revalidate_retention_on_import", true)
            .put("payment_local_status", tender.optString("payment_local_status"))
            .put("status", status)
            .put("automatic_delete_allowed", false)
            .put("pending_or_expired_auto_delete_allowed", false)
            .put("attempt_count", existing?.optInt("attempt_count", 0) ?: 0)
            .put("next_attempt_wall_ms", existing?.optLong("next_attempt_wall_ms", 0L) ?: 0L)
            .put("last_attempt_wall_ms", existing?.optLong("last_attempt_wall_ms", 0L) ?: 0L)
            .put("syncing_started_elapsed_ms", existing?.optLong("syncing_started_elapsed_ms", 0L) ?: 0L)
            .put("last_result_code", existing?.optString("last_result_code", "").orEmpty())
            .put("server_order_id", if (acked) record.opt("server_order_id") else JSONObject.NULL)
            .put("server_order_code", if (acked) record.opt("server_order_code") else JSONObject.NULL)
            .put("registered_wall_ms", existing?.optLong("registered_wall_ms", System.currentTimeMillis()) ?: System.currentTimeMillis())
            .put("updated_wall_ms", System.currentTimeMillis())
        entries.put(normalizedUuid, entry)
        trim(entries)
        writeIndex(app, index)
        /**
         * Returns a reparsed copy with ok and code added, so those fields are not written into the
         * stored entry.
         */
        return JSONObject(entry.toString()).put("ok", true).put("code", "A19_QUEUE_REGISTERED")
    }

    @Synchronized
    fun reconcile(context: Context): JSONObject {
        val app = context.applicationContext
        // Only the first MAX_ENTRIES records the journal list call returns are considered.
        val journal = runCatching { PosOfflineOrderJournalR617A5.list(app, MAX_ENTRIES) }
            .getOrElse { return result(false, "A19_JOURNAL_READ_FAILED") }
        val now = SystemClock.elapsedRealtime()
        for (i in 0 until journal.length()) {
            val record = journal.optJSONObject(i) ?: continue
            val uuid = record.optString("offline_order_uuid")
            val payload = record.optJSONObject("payload") ?: continue
            if (!payload.optBoolean("operational_required_a17", false)) continue
            if (PosOfflineOperationalTenderR617A17.read(app, uuid) == null) continue
            if (PosOfflineReceiptParityR617A18.read(app, uuid) == null) continue
            // Each register call writes the index itself, so the index is read again below, after
            // the loop; reading it earlier would let the final write drop these registrations.
            register(app, uuid)
        }

        val index = readIndex(app)
        val entries = index.optJSONObject("entries") ?: JSONObject().also { index.put("entries", it) }
        val byUuid = LinkedHashMap<String, JSONObject>()
        for (i in 0 until journal.length()) {
            val record = journal.optJSONObject(i) ?: continue
            byUuid[record.optString("offline_order_uuid").lowercase(Locale.ROOT)] = record
        }
        for (key in entries.keys().asSequence().toList()) {
            val entry = entries.optJSONObject(key) ?: continue
            val record = byUuid[key]
            // Entries whose UUID is not in the journal list are never set to ACKED here, but they
            // still go through the stale-sync check.
            if (record?.optBoolean("server_ack_trusted", false) == true) {
                entry.put("status", STATUS_ACKED)
                    .put("server_order_id", record.opt("server_order_id"))
                    .put("server_order_code", record.opt("server_order_code"))
                    .put("last_result_code", "A19_ACK_RECONCILED")
                    .put("next_attempt_wall_ms", 0L)
                    .put("syncing_started_elapsed_ms", 0L)
                    .put("updated_wall_ms", System.currentTimeMillis())
                continue
            }
            if (entry.optString("status") == STATUS_SYNCING) {
                val started = entry.optLong("syncing_started_elapsed_ms", 0L)
                // started <= 0 means the start time was never recorded. now < started can happen
                // after a reboot, because elapsedRealtime restarts from zero. Example: started
                // 1,000,000, now 1,700,000 gives 700,000 ms, more than 600,000, so the entry is
                // recovered.
                if (started <= 0L || now < started || now - started > SYNCING_STALE_MS) {
                    entry.put("status", STATUS_PENDING)
                        .put("syncing_started_elapsed_ms", 0L)
                        .put("last_result_code", "A19_STALE_SYNC_RECOVERED")
                        .put("updated_wall_ms", System.currentTimeMillis())
                }
            }
        }
        writeIndex(app, index)
        return snapshot(app)
    }

    @Synchronized
    fun oldestEligible(context: Context): Scope? {
        val entries = readIndex(context.applicationContext).optJSONObject("entries") ?: return null
        val now = System.currentTimeMillis()
        var best: JSONObject? = null
        for (key in entries.keys().asSequence().toList()) {
            val entry = entries.optJSONObject(key) ?: continue
            if (entry.optString("status") != STATUS_PENDING) continue
            // Entries in backoff are skipped until their wall-clock retry time; a value of 0 means
            // due now.
            if (entry.optLong("next_attempt_wall_ms", 0L) > now) continue
            if (best == null || entry.optLong("device_sequence") < best.optLong("device_sequence")) best = entry
        }
        val entry = best ?: return null
        return Scope(
            storeId = entry.optLong("store_id"),
            salePointId = entry.optLong("sale_point_id"),
            offlineOrderUuid = entry.optString("offline_order_uuid"),
            deviceSequence = entry.optLong("device_sequence"),
        ).takeIf { it.storeId > 0L && it.deviceSequence > 0L && it.offlineOrderUuid.isNotBlank() }
    }

    @Synchronized
    fun markSyncing(context: Context, uuid: String) {
        updateEntry(context.applicationContext, uuid) { entry ->
            if (entry.optString("status") == STATUS_PENDING) {
                entry.put("status", STATUS_SYNCING)
                    .put("last_attempt_wall_ms", System.currentTimeMillis())
                    .put("syncing_started_elapsed_ms", SystemClock.elapsedRealtime())
                    .put("updated_wall_ms", System.currentTimeMillis())
            }
        }
    }

    @Synchronized
    fun markResult(context: Context, uuid: String, ok: Boolean, code: String) {
        updateEntry(context.applicationContext, uuid) { entry ->
            if (ok) {
                entry.put("status", STATUS_PENDING).put("next_attempt_wall_ms", 0L)
            } else if (code == "offline_order_retention_expired") {
                entry.put("status", STATUS_EXPIRED_NOT_IMPORTED)
                    .put("retention_expired_confirmed_by_server", true)
                    .put("automatic_delete_allowed", false)
                    .put("pending_or_expired_auto_delete_allowed", false)
                    .put("next_attempt_wall_ms", 0L)
            } else {
                // Exponential backoff starting at MIN_RETRY_MS, capped at MAX_RETRY_MS.
                val attempts = entry.optInt("attempt_count", 0) + 1
                // The exponent is capped at 12 to keep the shift small, although the 6-hour cap is
                // already reached at exponent 7. Attempts 1, 2 and 3 wait 5, 10 and 20 minutes;
                // attempt 7 waits 320 minutes; attempt 8 would compute 640 minutes and is capped
                // at 360.
                val exponent = min(12, max(0, attempts - 1))
                val delay = min(MAX_RETRY_MS, MIN_RETRY_MS * (1L shl exponent))
                entry.put("status", STATUS_PENDING)
                    .put("attempt_count", attempts)
                    .put("next_attempt_wall_ms", System.currentTimeMillis() + delay)
            }
            // The stored result code is cut to at most 96 characters.
            entry.put("last_result_code", code.take(96))
                .put("syncing_started_elapsed_ms", 0L)
                .put("updated_wall_ms", System.currentTimeMillis())
        }
    }

    /**
     * Not synchronized, since it only reads the operational profile. It is true only when all
     * three capability flags are true, and false if the profile or its capabilities object is
     * missing.
     */
    fun autoSyncAuthorized(context: Context): Boolean {
        val profile = PosOfflineOperationalProfileStoreR617A17.payload(context.applicationContext) ?: return false
        val caps = profile.optJSONObject("capabilities") ?: return false
        return caps.optBoolean("durable_queue_a19_installed", false) &&
            caps.optBoolean("automatic_sync_a19_enabled", false) &&
            caps.optBoolean("server_import_a19_enabled", false)
    }

    @Synchronized
    fun entry(context: Context, uuid: String): JSONObject? {
        val entries = readIndex(context.applicationContext).optJSONObject("entries") ?: return null
        return entries.optJSONObject(uuid.lowercase(Locale.ROOT))?.let { JSONObject(it.toString()) }
    }

    @Synchronized
    fun removeAckedForLifecycleA28(context: Context, uuid: String): Boolean {
        val app = context.applicationContext
        val index = readIndex(app)
        val entries = index.optJSONObject("entries") ?: return true
        val key = uuid.lowercase(Locale.ROOT)
        val entry = entries.optJSONObject(key) ?: return true
        if (entry.optString("status") != STATUS_ACKED) return false
        entries.remove(key)
        writeIndex(app, index)
        return true
    }

    @Synchronized
    fun snapshot(context: Context): JSONObject {
        val entries = readIndex(context.applicationContext).optJSONObject("entries") ?: JSONObject()
        var pending = 0
        var syncing = 0
        var acked = 0
        var expired = 0
        var paidProtected = 0
        val items = JSONArray()
        entries.keys().asSequence().toList().sortedBy { entries.optJSONObject(it)?.optLong("device_sequence") ?: Long.MAX_VALUE }.forEach { key ->
            val entry = entries.optJSONObject(key) ?: return@forEach
            when (entry.optString("status")) {
                STATUS_PENDING -> pending++
                STATUS_SYNCING -> syncing++
                STATUS_ACKED -> acked++
                STATUS_EXPIRED_NOT_IMPORTED -> expired++
            }
            // Counts locally paid orders not yet acknowledged, including expired ones.
            if (entry.optString("payment_local_status") == "paid_local" && entry.optString("status") != STATUS_ACKED) paidProtected++
            items.put(JSONObject(entry.toString()))
        }
        return JSONObject()
            .put("release", RELEASE)
            .put("schema_version", SCHEMA_VERSION)
            .put("encrypted_metadata_store", "PosOfflineSecureDatabaseR617A3/AES-256-GCM")
            .put("pending", pending)
            .put("syncing", syncing)
            .put("acked", acked)
            .put("expired_not_imported", expired)
            .put("paid_local_not_acked_protected", paidProtected)
            .put("automatic_sync_authorized", autoSyncAuthorized(context))
            .put("server_retention_revalidation_required", true)
            .put("pending_auto_delete_allowed", false)
            .put("expired_auto_delete_allowed", false)
            .put("entries", items)
    }

    private fun allowedStates(): Set<String> = setOf(STATUS_PENDING, STATUS_SYNCING, STATUS_ACKED, STATUS_EXPIRED_NOT_IMPORTED)

    private fun result(ok: Boolean, code: String): JSONObject = JSONObject()
        .put("ok", ok)
        .put("code", code)
        .put("release", RELEASE)

    private fun readIndex(context: Context): JSONObject {
        // A read failure, or a stored index with another schema_version, gives a fresh empty
        // index; the next write stores it under the same key.
        return runCatching { PosOfflineSecureDatabaseR617A3.readSecureJson(context, SECURE_KEY) }.getOrNull()
            ?.takeIf { it.optInt("schema_version") == SCHEMA_VERSION }
            ?: JSONObject()
                .put("type", "YOREN_POS_OFFLINE_DURABLE_UPLOAD_QUEUE")
                .put("stage", "R617-A19")
                .put("schema_version", SCHEMA_VERSION)
                .put("entries", JSONObject())
    }

    private fun writeIndex(context: Context, index: JSONObject) {
        // Stamps the whole index on every write, separately from the per-entry timestamps.
        index.put("updated_wall_ms", System.currentTimeMillis())
        PosOfflineSecureDatabaseR617A3.putSecureJson(context, SECURE_KEY, index)
    }

    private fun updateEntry(context: Context, uuid: String, block: (JSONObject) -> Unit) {
        val app = context.applicationContext
        val index = readIndex(app)
        val entries = index.optJSONObject("entries") ?: JSONObject().also { index.put("entries", it) }
        val key = uuid.lowercase(Locale.ROOT)
        // An unknown UUID is a no-op and nothing is written.
        val entry = entries.optJSONObject(key) ?: return
        block(entry)
        entries.put(key, entry)
        writeIndex(app, index)
    }

    // Only acknowledged entries are evicted, lowest device sequence first.
    private fun trim(entries: JSONObject) {
        val keys = entries.keys().asSequence().toList()
        // Example: with 503 keys, 3 must go. If only 2 entries are ACKED, both are removed and 501
        // remain.
        if (keys.size <= MAX_ENTRIES) return
        val ackedCandidates = keys.mapNotNull { key ->
            entries.optJSONObject(key)?.takeIf { it.optString("status") == STATUS_ACKED }?.let { key to it.optLong("device_sequence") }
        }.sortedBy { it.second }
        var remaining = keys.size - MAX_ENTRIES
        for ((key, _) in ackedCandidates) {
            if (remaining <= 0) break
            entries.remove(key)
            remaining--
        }
    }
}
