/*
 * Mirrors the durable upload queue into an encrypted per-order index of reconnect-sync and
 * payment-reconciliation states, keyed by lowercase order UUID. reconcileLocal pulls queue entries
 * into the index. nextScope uses it to choose the lowest-sequence order that still needs work,
 * mark records each result, and snapshot reports counts per state. Every change reads and rewrites
 * the whole index under one secure-JSON key, and all methods that write are synchronized on the
 * object. Automatic sync only counts as authorized when every required capability flag in the
 * operational profile is true.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

object PosOfflineReconnectSyncR617A20 {
    /**
     * SCHEMA_VERSION is checked on every read, so a stored index with any other version is dropped
     * and rebuilt empty.
     */
    const val SCHEMA_VERSION = 20; const val RELEASE = "YOREN_POS_OFFLINE_RECONNECT_SYNC_PAYMENT_RECONCILIATION_R617_A20"
    private const val KEY = "a20.reconnect.sync.index"
    const val STATE_WAITING_IMPORT = "WAITING_IMPORT"; const val STATE_IMPORT_ACKED_PAYMENT_PENDING = "IMPORT_ACKED_PAYMENT_PENDING"
    const val STATE_CASH_RECONCILED = "CASH_RECONCILED"; const val STATE_TRANSFER_PENDING_RECONCILIATION = "TRANSFER_PENDING_RECONCILIATION"
    const val STATE_AUTH_REQUIRED = "AUTH_REQUIRED"; const val STATE_MANUAL_REVIEW = "MANUAL_REVIEW"
    /**
     * One candidate order for the next sync pass; queueStatus is the raw queue status, either
     * PENDING or ACKED.
     */
    data class Scope(val storeId: Long, val salePointId: Long, val uuid: String, val sequence: Long, val queueStatus: String)
    /**
     * Returns false when the profile payload or its capabilities object is absent; otherwise all
     * thirteen flags must be true, and optBoolean treats a missing flag as false.
     */
    fun authorized(context: Context): Boolean { val payload = PosOfflineOperationalProfileStoreR617A17.payload(context.applicationContext) ?: return false
        val caps = payload.optJSONObject("capabilities") ?: return false
        return caps.optBoolean("durable_queue_a19_installed") && caps.optBoolean("reconnect_sync_a20_installed") && caps.optBoolean("reconnect_sync_a20_enabled") && caps.optBoolean("payment_reconciliation_a20_enabled") && caps.optBoolean("server_import_a20_enabled") &&
            caps.optBoolean("conflict_authority_a21_installed") && caps.optBoolean("conflict_authority_a21_enabled") && caps.optBoolean("import_transaction_recheck_a21_enabled") && caps.optBoolean("server_import_a21_enabled") &&
            caps.optBoolean("multi_device_hardening_a23_installed") && caps.optBoolean("multi_device_hardening_a23_enabled") && caps.optBoolean("import_transaction_hardening_a23_enabled") && caps.optBoolean("server_import_a23_enabled") }

    /**
     * The queue's own reconcile runs first so the snapshot read next is current. Entries that
     * leave the queue stay in the index until removed elsewhere.
     */
    @Synchronized fun reconcileLocal(context: Context): JSONObject { val app = context.applicationContext
        PosOfflineDurableUploadQueueR617A19.reconcile(app); val q = PosOfflineDurableUploadQueueR617A19.snapshot(app).optJSONArray("entries") ?: JSONArray(); val index = read(app)
        val entries = index.optJSONObject("entries") ?: JSONObject().also { index.put("entries", it) }
        for (i in 0 until q.length()) { val e = q.optJSONObject(i) ?: continue; val uuid = e.optString("offline_order_uuid").lowercase(); if (uuid.isBlank()) continue
            // Derive the reconciliation state from the queue status, keeping any state already recorded
            val cur = entries.optJSONObject(uuid) ?: JSONObject(); val state = when { e.optString("status") == "EXPIRED_NOT_IMPORTED" -> STATE_MANUAL_REVIEW; e.optString("status") == "ACKED" && cur.optString("state").isBlank() -> STATE_IMPORT_ACKED_PAYMENT_PENDING; e.optString("status") == "ACKED" && cur.optString("state") == STATE_WAITING_IMPORT -> STATE_IMPORT_ACKED_PAYMENT_PENDING; cur.optString("state").isNotBlank() -> cur.optString("state"); else -> STATE_WAITING_IMPORT }
            // Mirrored queue fields are overwritten on every pass, but fields written by mark such
            // as last_code and last_result are kept because the existing object is reused.
            // Example: status ACKED with recorded WAITING_IMPORT becomes
            // IMPORT_ACKED_PAYMENT_PENDING, while EXPIRED_NOT_IMPORTED replaces any recorded state
            // with MANUAL_REVIEW.
            cur.put("offline_order_uuid", uuid).put("device_sequence", e.optLong("device_sequence")).put("store_id", e.optLong("store_id")).put("sale_point_id", e.optLong("sale_point_id")).put("queue_status", e.optString("status")).put("payment_local_status", e.optString("payment_local_status")).put("state", state).put("updated_wall_ms", System.currentTimeMillis()); entries.put(uuid, cur) }
        write(app, index); return snapshot(app) }

    /**
     * Returns null when the queue has no entries array or no entry qualifies. Candidates need a
     * positive store id, a positive sequence and a parseable UUID.
     */
    @Synchronized fun nextScope(context: Context): Scope? { reconcileLocal(context); val q = PosOfflineDurableUploadQueueR617A19.snapshot(context.applicationContext).optJSONArray("entries") ?: return null
        val candidates = mutableListOf<Scope>(); for (i in 0 until q.length()) { val e = q.optJSONObject(i) ?: continue
            val qs = e.optString("status"); if (qs !in setOf("PENDING", "ACKED")) continue
            val scope = Scope(e.optLong("store_id"), e.optLong("sale_point_id"), e.optString("offline_order_uuid").lowercase(), e.optLong("device_sequence"), qs); if (scope.storeId > 0 && scope.sequence > 0 && runCatching { UUID.fromString(scope.uuid) }.isSuccess) candidates.add(scope) }
        // Example: PENDING at sequence 5 and ACKED at sequence 3 already CASH_RECONCILED gives the
        // sequence 5 order, since sorting is ascending and the final acked one is skipped.
        val index = read(context.applicationContext).optJSONObject("entries") ?: JSONObject()
        // Pending entries always qualify; acked ones only until their payment state is final
        return candidates.sortedBy { it.sequence }.firstOrNull { val s = index.optJSONObject(it.uuid)?.optString("state").orEmpty(); it.queueStatus == "PENDING" || s !in setOf(STATE_CASH_RECONCILED, STATE_TRANSFER_PENDING_RECONCILIATION, STATE_MANUAL_REVIEW) } }

    /**
     * Creates the entry if absent and does not check that state is one of the known constants. The
     * code is cut to 96 characters, and extra is copied through its string form so later changes
     * by the caller do not reach the stored copy.
     */
    @Synchronized fun mark(context: Context, uuid: String, state: String, code: String, extra: JSONObject? = null) { val app = context.applicationContext; val index = read(app); val entries = index.optJSONObject("entries") ?: JSONObject().also { index.put("entries", it) }; val key = uuid.lowercase(); val e = entries.optJSONObject(key) ?: JSONObject().put("offline_order_uuid", key)
        e.put("state", state).put("last_code", code.take(96)).put("updated_wall_ms", System.currentTimeMillis()); if (extra != null) e.put("last_result", JSONObject(extra.toString())); entries.put(key, e); write(context.applicationContext, index) }

    /**
     * Returns null when there is no entries object, no entry for the lowercased UUID, or a blank
     * state.
     */
    fun lifecycleStateA28(context: Context, uuid: String): String? {
        val entries = read(context.applicationContext).optJSONObject("entries") ?: return null
        return entries.optJSONObject(uuid.lowercase())?.optString("state")?.takeIf { it.isNotBlank() }
    }

    /**
     * A missing entry returns allowMissing. Only CASH_RECONCILED entries are removed; any other
     * state returns false and leaves the index unchanged.
     */
    @Synchronized fun removeFinalForLifecycleA28(context: Context, uuid: String, allowMissing: Boolean = true): Boolean {
        val app = context.applicationContext; val index = read(app); val entries = index.optJSONObject("entries") ?: return allowMissing
        val key = uuid.lowercase(); val e = entries.optJSONObject(key) ?: return allowMissing
        if (e.optString("state") !in setOf(STATE_CASH_RECONCILED)) return false
        entries.remove(key); write(app, index); return true
    }

    /**
     * Orders by device_sequence, with a missing sequence sorted last through Long.MAX_VALUE. Both
     * waiting states add to waiting, and unknown states are listed but counted nowhere. Entries
     * are returned as copies.
     */
    @Synchronized fun snapshot(context: Context): JSONObject { val entries = read(context.applicationContext).optJSONObject("entries") ?: JSONObject(); val list = JSONArray(); var waiting = 0; var cash = 0; var transfer = 0; var auth = 0; var review = 0; for (k in entries.keys().asSequence().toList().sortedBy { entries.optJSONObject(it)?.optLong("device_sequence", Long.MAX_VALUE) ?: Long.MAX_VALUE }) { val e = entries.optJSONObject(k) ?: continue; when (e.optString("state")) { STATE_WAITING_IMPORT, STATE_IMPORT_ACKED_PAYMENT_PENDING -> waiting++; STATE_CASH_RECONCILED -> cash++; STATE_TRANSFER_PENDING_RECONCILIATION -> transfer++; STATE_AUTH_REQUIRED -> auth++; STATE_MANUAL_REVIEW -> review++ }; list.put(JSONObject(e.toString())) }
        return JSONObject().put("release", RELEASE).put("schema_version", SCHEMA_VERSION).put("exact_uuid_import_required", true).put("authority_refresh_before_import", true).put("cash_reconciled", cash).put("transfer_pending_reconciliation", transfer).put("waiting", waiting).put("auth_required", auth).put("manual_review", review).put("automatic_sync_authorized", authorized(context)).put("entries", list) }

    // Falls back to an empty index when the stored one is missing, unreadable or of another schema version
    private fun read(context: Context): JSONObject = runCatching { PosOfflineSecureDatabaseR617A3.readSecureJson(context, KEY) }.getOrNull().takeIf { it?.optInt("schema_version") == SCHEMA_VERSION } ?: JSONObject().put("type", "YOREN_POS_OFFLINE_RECONNECT_SYNC_STATE").put("stage", "R617-A20").put("schema_version", SCHEMA_VERSION).put("entries", JSONObject())
    /**
     * Stamps the whole index with the write time before storing it under the single key.
     */
    private fun write(context: Context, value: JSONObject) { value.put("updated_wall_ms", System.currentTimeMillis()); PosOfflineSecureDatabaseR617A3.putSecureJson(context, KEY, value) }
}
